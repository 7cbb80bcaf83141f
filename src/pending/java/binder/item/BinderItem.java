package binder.item;

import com.belrazo.binder.model.entity.Post;

import app.pdf.form.MediaState;

import ws.a_2;
import ws.b_2;

/**
 * equals and hashCode are built from entity alone; index, progress and owner do not affect them.
 */
public class BinderItem {

    private Post entity;
    private MediaState state;

    private BinderItem() {

    }

    private void setEntity(Post entity) {
        this.entity = entity;
    }

    /**
     * The only way to create an item; entity may be null.
     */
    public static BinderItem of(Post entity) {
        BinderItem bd= new BinderItem();
        bd.setEntity(entity);
        return bd;
    }

    /**
     * Returns the post's media duration, or 0 when no entity was set.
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

        return new a_2()
                .h(this.entity, that.entity)
                .t();
    }

    public Post getEntity() {
        return this.entity;
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    public int hashCode() {
        return new b_2(17, 37)
                .g(entity)
                .s();
    }
}
