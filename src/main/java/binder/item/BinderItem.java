/*
 * Wraps one Post with a MediaState owner, a list index and a float progress; instances come only
 * from of(), since the constructor is private. equals and hashCode look only at the wrapped Post,
 * so two wrappers around equal posts match in sets and maps even when their index, progress or
 * owner differ.
 */
package binder.item;

import com.belrazo.binder.model.entity.Post;

import app.pdf.form.MediaState;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BinderItem {

    private Post entity;
    private MediaState state;

    private BinderItem() {

    }

    private void setEntity(Post entity) {
        this.entity = entity;
    }

    /**
     * Accepts null; the wrapper then has no post, and getEntityId falls back to 0.
     */
    public static BinderItem of(Post entity) {
        BinderItem bd= new BinderItem();
        bd.setEntity(entity);
        return bd;
    }

    /**
     * Returns the wrapped post's getMediaDuration() value, or 0 when no post is wrapped.
     */
    public long getEntityId() {
        if (entity != null) {
            return entity.getMediaDuration();
        }
        return 0;
    }

    public MediaState getOwner() {
        return state;
    }

    public void setProgress(float progress) {
        this.progress= progress;
    }

    private int index;
    private float progress;

    public void setIndex(int index) {
        this.index= index;
    }

    public int getIndex() {
        return index;
    }

    public void setOwner(MediaState state) {
        this.state= state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BinderItem that= (BinderItem) o;

        // Only the post is compared, which keeps equals consistent with hashCode below;
        // EqualsBuilder treats two null posts as equal.
        return new EqualsBuilder()
                .append(this.entity, that.entity)
                .isEquals();
    }

    public Post getEntity() {
        return this.entity;
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal wrappers always share a
        // hash.
        return new HashCodeBuilder(17, 37)
                .append(entity)
                .toHashCode();
    }
}
