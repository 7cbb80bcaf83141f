/*
 * Wraps one contact-like entity (a user, board user, team, group unit, group member, workflow
 * role, Google contact or local contact) together with list state such as selection, section
 * letter, rank and sort order, so that mixed entities can be shown and sorted in one contact list.
 * The static from* factories build an instance for each entity kind, and each one sets a numeric
 * type code and an index letter that is either A–Z or "#". Accessors such as getDisplayName,
 * getEmail2 and getUserId2 branch on the runtime class of the target. Parceling writes the target
 * as a wrapped value object, followed by the sort order for user-like targets. createFromParcel
 * rebuilds the instance through the same factories, so the write and read sides must stay in step.
 */
package com.belrazo.mepsdk.contact2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrderedGroup;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.util2.ActorNames;

import org.parceler.Parcels;

public class ContactInfo<T> implements Parcelable {

    /**
     * Reads the wrapped object first and picks the factory by its runtime class. It then reads a
     * trailing int sort order only for the three value-object kinds that writeToParcel follows
     * with one; reading an int for any other kind would consume bytes that belong to the next
     * parcel entry. Only the target and the sort order travel: the factory recomputes type,
     * section letter and rank, while selection, visibility, position and pinning return to their
     * defaults. An unrecognised object yields null.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            // The class loader of this anonymous Creator is the one used to load the wrapped
            // Parcelable.
            Object object = Parcels.unwrap(source.readParcelable(getClass().getClassLoader()));
            if (object instanceof WorkflowRole) {
                return fromWorkflowRole((WorkflowRole) object);
            } else if (object instanceof BinderMemberVO) {
                BinderMemberVO vo = (BinderMemberVO) object;
                // A board user is rebuilt from its value object and goes through fromUser, so it
                // comes back with the user type code 3. The sortOrder that fromUser seeds from the
                // user's rank is then replaced by the parceled value.
                ContactInfo<User2> info = fromUser(vo.toBinderMember());
                if (info != null) {
                    info.setSortOrder(source.readInt());
                }
                return info;
            } else if (object instanceof UserObjectVO) {
                UserObjectVO vo = (UserObjectVO) object;
                ContactInfo<User2> info = fromUser(vo.toUserObject());
                if (info != null) {
                    info.setSortOrder(source.readInt());
                }
                return info;
            } else if (object instanceof BizGroupUnitVO) {
                BizGroupUnitVO vo = (BizGroupUnitVO) object;
                return fromBizGroupUnit(vo.toBizGroupUnit());
            } else if (object instanceof BizGroupMemberVO) {
                BizGroupMemberVO vo = (BizGroupMemberVO) object;
                ContactInfo<BizGroupMember> info = fromBizGroupMember(vo.toBizGroupMember());
                if (info != null) {
                    info.setSortOrder(source.readInt());
                }
                return info;
            } else if (object instanceof GoogleContact) {
                return fromGoogleContact((GoogleContact) object);
            } else if (object instanceof LocalContact) {
                return fromLocalContact((LocalContact) object);
            } else if (object instanceof UserTeamVO) {
                UserTeamVO vo = (UserTeamVO)object;
                return fromUserTeam(vo.toUserTeam());
            }
            return null;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
    /**
     * The wrapped entity. Every accessor below decides its answer by testing this object's runtime
     * class, so a null target falls through to each method's default.
     */
    private T target;
    /**
     * Kind code set by the factory: 1 local contact, 2 Google contact, 3 user, 4 group member or
     * workflow role, 5 group unit, 7 team.
     */
    private int type;
    private boolean selected;
    private boolean visible = true;
    /**
     * -1 means no position has been assigned; this class never sets it.
     */
    public int position = -1;
    /**
     * Cache filled by the first getDisplayName call.
     */
    private String displayName;
    private boolean pinned = false;
    /**
     * Index letter for a sectioned list: an uppercase A–Z, "#" for anything else, or "" for group
     * units.
     */
    private String sectionLetter;
    /**
     * Stays Float.MAX_VALUE unless a factory copies an order number in; within this class, only
     * the group member and group unit factories do so.
     */
    private float rank = Float.MAX_VALUE;
    /**
     * -1 until it is set. fromUser copies the user's rank into it, and parcel reads overwrite it
     * for user and group member targets.
     */
    private int sortOrder = -1;

    public ContactInfo(T target) {
        setTarget(target);
    }

    /**
     * Picks the name parts in this order: first and last name when either is non-empty, otherwise
     * the roster display name, otherwise the email. The last two are passed alone with a null
     * second part; for example, empty first and last names with display name "Ops" give
     * joinName("Ops", null). A null roster gives null.
     */
    public static String buildDisplayName(SessionRoster roster) {
        if (roster == null)
            return null;
        String firstName = roster.getFirstName();
        String lastName = roster.getLastName();
        String displayName = roster.getDisplayName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(displayName))
                return joinName(roster.getEmail(), null);
            return joinName(displayName, null);
        }
        return joinName(firstName, lastName);
    }

    /**
     * Returns whatever ActorNames.buildInitials produces for the two parts; buildDisplayName calls
     * it with a null second part when only one name is used.
     */
    public static String joinName(String firstName, String lastName) {
        return ActorNames.buildInitials(firstName, lastName);
    }

    /**
     * The section letter comes from the first character of the display name, uppercased. "bob"
     * gives "B", while an empty name, a digit or a non-ASCII letter such as "é" (uppercased to
     * "É", outside [A-Z]) gives "#". The member's order number becomes the rank, and m must be
     * non-null because its name is read at once.
     */
    public static ContactInfo<BizGroupMember> fromBizGroupMember(BizGroupMember m) {
        ContactInfo<BizGroupMember> ret = new ContactInfo<>(m);

        String name = m.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }

        ret.setType(4);
        ret.setRank(m.getOrderNumber());

        return ret;
    }

    /**
     * Group units get an empty section letter instead of an A–Z or "#" one, and take their rank
     * from the group's order number.
     */
    public static ContactInfo<OrderedGroup> fromBizGroupUnit(OrderedGroup obj) {
        ContactInfo<OrderedGroup> ret = new ContactInfo<>(obj);
        ret.setSectionLetter("");
        ret.setType(5);
        ret.setRank(obj.getOrderNumber());
        return ret;
    }

    /**
     * Dispatches only User2, OrderedGroup and UserTeam; null or any other entity yields null.
     */
    public static ContactInfo fromEntity(EntityBase obj) {
        if (obj == null)
            return null;
        if (obj instanceof User2) {
            return fromUser((User2)obj);
        } else if (obj instanceof OrderedGroup) {
            return fromBizGroupUnit((OrderedGroup)obj);
        } else if (obj instanceof UserTeam) {
            return fromUserTeam((UserTeam)obj);
        }
        return null;
    }

    /**
     * Falls back to the email for the section letter when the display name is empty, so a nameless
     * user whose email begins with "k" files under "K". Otherwise it uses the same A–Z/"#" rule as
     * the other factories, and it seeds sortOrder from the user's rank.
     */
    public static ContactInfo<User2> fromUser(User2 u) {
        ContactInfo<User2> ret = new ContactInfo<>(u);
        String name = u.getDisplayName();
        // next we need to set first letter
        if (TextUtils.isEmpty(name)) {
            name = u.getEmail();
        }
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }
        ret.setType(3);
        ret.setSortOrder(u.getRank());
        return ret;
    }

    /**
     * Applies the same letter rule to the group name; the type is 7, and rank and sort order stay
     * at their defaults.
     */
    public static ContactInfo<UserTeam> fromUserTeam(UserTeam g) {
        ContactInfo<UserTeam> ret = new ContactInfo<>(g);
        String name = g.getGroupName();
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }
        ret.setType(7);
        return ret;
    }

    /**
     * Applies the same letter rule to the role's display name and shares type code 4 with group
     * members.
     */
    public static ContactInfo<WorkflowRole> fromWorkflowRole(WorkflowRole role) {
        ContactInfo<WorkflowRole> ret = new ContactInfo<>(role);
        String name = role.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }
        ret.setType(4);
        return ret;
    }

    /**
     * Google and local contacts use their plain name for the letter rule and differ only in the
     * type code: 2 here, 1 for local contacts.
     */
    public static ContactInfo<GoogleContact> fromGoogleContact(GoogleContact contact) {
        ContactInfo<GoogleContact> ret = new ContactInfo<>(contact);
        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }
        ret.setType(2);
        return ret;
    }

    public static ContactInfo<LocalContact> fromLocalContact(LocalContact contact) {
        ContactInfo<LocalContact> ret = new ContactInfo<>(contact);
        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            ret.setSectionLetter("#");
        } else {
            String letter = name.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                ret.setSectionLetter(letter.toUpperCase());
            } else {
                ret.setSectionLetter("#");
            }
        }
        ret.setType(1);
        return ret;
    }

    /**
     * Computes the name once and caches it in displayName, so a later setTarget does not change
     * what is returned. A null target caches "", and unknown target types fall back to toString().
     * If a lookup returns null, nothing is cached and the next call computes the name again.
     */
    public String getDisplayName() {
        if (displayName != null)
            return displayName;

        if (target == null) {
            displayName = "";
        } else if (target instanceof User2) {
            displayName = ActorNames.getNameOrEmpty(((User2)target));
        } else if (target instanceof UserTeam) {
            displayName = ((UserTeam)target).getGroupName();
        } else if (target instanceof OrderedGroup) {
            displayName = ((OrderedGroup)target).getName();
        } else if (target instanceof LocalContact) {
            displayName = ((LocalContact)target).getName();
        } else if (target instanceof GoogleContact) {
            displayName = ((GoogleContact)target).getName();
        } else {
            displayName = target.toString();
        }

        return displayName;
    }

    /**
     * Only users, local contacts and Google contacts carry an email; every other target, including
     * null, gives an empty string rather than null.
     */
    public String getEmail2() {
        if (target instanceof User2) {
            return (((User2) target).getEmail());
        } else if (target instanceof LocalContact) {
            return (((LocalContact) target).getEmail());
        } else if (target instanceof GoogleContact) {
            return (((GoogleContact) target).getEmail());
        } else {
            return "";
        }
    }

    public void setRank(float rank) {
        this.rank = rank;
    }

    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public void setTarget(T target) {
        this.target = target;
    }

    public void setSectionLetter(String first) {
        this.sectionLetter = first;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    /**
     * Teams report their own member count; every other target, even null, counts as a single
     * member.
     */
    public int getMembersCount() {
        if (target instanceof UserTeam) {
            return ((UserTeam) target).getMembersCount();
        } else {
            return 1;
        }
    }

    public void setType(int t) {
        type = t;
    }

    /**
     * Only users and local contacts have a phone number; every other target gives "".
     */
    public String getPhoneNumber() {
        if (target instanceof User2) {
            return (((User2) target).getPhoneNumber());
        } else if (target instanceof LocalContact) {
            return (((LocalContact) target).getPhoneNum());
        }
        return "";
    }

    public int getSortOrder() { return sortOrder; }

    /**
     * The BoardUser test comes before the User2 one, so a board user of member type yields the
     * group id of its team instead of a user id. Targets that match none of the branches yield
     * null.
     */
    public String getUserId2() {
        if (target == null) {
            return null;
        } else if (target instanceof BoardUser && ((BoardUser)target).isBoardMemberType()) {
            return ((BoardUser)target).getUserGroup().getGroupId();
        } else if (target instanceof User2) {
            return ((User2) target).getUserId();
        } else if (target instanceof UserTeam) {
            return ((UserTeam)target).getGroupId();
        } else if (target instanceof LocalContact) {
            return ((LocalContact) target).getUserId();
        } else {
            return null;
        }
    }

    public T getTarget() {
        return target;
    }

    /**
     * getObject and getEntity return this same target. The plain-named getters below (getEmail,
     * getUserId, getName, getMemberCount, getUniqueId) forward to the numbered or key methods.
     */
    public T getObject() {
        return getTarget();
    }

    public T getEntity() {
        return getTarget();
    }

    public String getEmail() {
        return getEmail2();
    }

    public String getUserId() {
        return getUserId2();
    }

    public String getName() {
        return getDisplayName();
    }

    public int getMemberCount() {
        return getMembersCount();
    }

    public String getUniqueId() {
        return getKey();
    }

    public boolean isSelected() {
        return selected;
    }

    public User2 getUser() {
        if (target instanceof User2) {
            return (User2) target;
        } else {
            return null;
        }
    }

    public boolean isExternal() {
        if (target instanceof User2) {
            return ((User2) target).isMyself2();
        } else {
            return false;
        }
    }

    /**
     * Only users have a key, taken from their unique id. getUniqueId forwards here, so any
     * non-user target has a null unique id.
     */
    public String getKey() {
        if (target instanceof User2)
        {
            return ((User2)target).getUniqueId();
        } else
        {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ContactInfo{" +
                "displayName=" + getDisplayName() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each branch writes one wrapped Parcelable, and the group member, board user and user
     * branches follow it with the sort order; createFromParcel relies on this layout. Order
     * matters: the BoardUser branch comes before the User2 one, so board users are written as
     * BinderMemberVO. A target that matches no branch, including null, writes nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (target instanceof OrderedGroup) {
            BizGroupUnitVO vo = new BizGroupUnitVO();
            vo.copyFrom((OrderedGroup) target);
            dest.writeParcelable(Parcels.wrap(vo), flags);
        } else if (target instanceof BizGroupMember) {
            BizGroupMemberVO vo = new BizGroupMemberVO();
            vo.copyFrom((BizGroupMember) target);
            dest.writeParcelable(Parcels.wrap(vo), flags);
            dest.writeInt(sortOrder);
        } else if (target instanceof WorkflowRole) {
            // Workflow roles, Google contacts and local contacts are wrapped directly, with no
            // value-object copy and no sort order.
            dest.writeParcelable(Parcels.wrap(target), flags);
        } else if (target instanceof BoardUser) {
            BinderMemberVO vo = new BinderMemberVO();
            vo.copyFrom((BoardUser) target);
            dest.writeParcelable(Parcels.wrap(vo), flags);
            dest.writeInt(sortOrder);
        } else if (target instanceof User2) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom((User2) target);
            dest.writeParcelable(Parcels.wrap(vo), flags);
            dest.writeInt(sortOrder);
        } else if (target instanceof GoogleContact) {
            dest.writeParcelable(Parcels.wrap(target), flags);
        } else if (target instanceof LocalContact) {
            dest.writeParcelable(Parcels.wrap(target), flags);
        } else if (target instanceof UserTeam) {
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom((UserTeam) target);
            dest.writeParcelable(Parcels.wrap(vo), flags);
        }
    }

    /**
     * Only user targets can be disabled.
     */
    public boolean isDisabled() {
        return target instanceof User2 && ((User2) target).isDisabled();
    }
}
