/*
 * Holds a date, a title and a binder passed to the constructor. The date and title can be replaced
 * later through setters, while the binder can only be read.
 */
package app.pdf.form;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Date;

public class BinderInfo {
    private Date date;
    private String title;
    private UserBinder binder;

    public BinderInfo(Date date, String title, UserBinder binder) {
        this.date = date;
        this.title = title;
        this.binder = binder;
    }

    public Date getDate() {
        return date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    /**
     * There is no setter, so the binder always stays the one passed to the constructor.
     */
    public UserBinder getBinder() {
        return binder;
    }
}
