/*
 * Represents one user of a binder as reads of that item's properties, built on EntityBase's typed
 * getters. Several values (user id, member type, user type, myself and social flags, created time)
 * are kept in fields after their first read, so one instance keeps showing those first values.
 * Avatar and picture loaders send requests through the client and report results to a
 * PropertyListener. Display and organisation names are put together from several properties, the
 * branding settings and the current user's profile, and equality adds the user id to EntityBase's
 * id checks.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import app.util.NameFormatter;
import apimodel.ApiRequest;
import apimodel.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class User2 extends EntityBase
{
	/**
	 * Filled on first non-empty read; while the stored value is empty getUserId asks the client
	 * again on each call.
	 */
	private String userId;
	/**
	 * Set while a default-avatar request is out; loadDefaultAvatar skips new requests until an
	 * error clears it.
	 */
	private String avatarRequestId;
	private UserRole relation;
	private Boolean social;
	private Boolean myself;
	private Long createdTime;
    /**
     * Negative until getUserType first reads user_type.
     */
    private int cachedUserType = -1;
    private int memberType = -1;
    /**
     * userTypeValue caches the same user_type property separately from cachedUserType; isGuest
     * uses this one, while isBot, isInternal and isExternal use getUserType.
     */
    private int userTypeValue = -1;// -1 means not loaded yet
	private PresenceInteractor.PresenceData viewer;

    private String orderKey;
	/**
	 * Local value for callers, default -1, never read from the server.
	 */
	private int rank = -1;
	
	public User2()
	{
		super();
	}
	
	public User2(String bindObjectId, String bindItemId)
	{
		super(bindObjectId, bindItemId);
	}

    public boolean isDeleted() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

    public int getMemberType() {
        // Read once and kept; member_type is not fetched again for this instance.
        if(memberType == -1) {
            memberType = super.getInt("member_type"); //cache the member type at once.
        }
        return memberType;
    }

    public String getUserId() {
		if(TextUtils.isEmpty(userId)) {
			userId = getString("user_id");
		}
		return userId;
	}

	public UserRole getRelation() {
		return relation;
	}

    public String getUserGroupId() {
        // The current user's group id comes from the profile interactor's binder description, not
        // from the stored property.
        if(isMyself()) {
	        return MyProfileInteractorImpl.getInstance()
		        .getBinderDescription();
        }
        return super.getString("user_group_id");
    }

    public int getUserType() {
        if(cachedUserType < 0)
            cachedUserType =  getInt("user_type");
        return cachedUserType;
    }

    public String getWorkPhoneNumber() {
        return super.getString("work_phone_number");
    }

    public boolean hasLanguage() {
        return super.getBoolean("has_language");
    }

    public boolean hasPassword() {
        return getBoolean("has_password");
    }

    public boolean hasPicture() {
        return getBoolean("has_picture");
    }

    public boolean isGuest() {
        // Guest means a user type of 100, read through the userTypeValue cache.
        return getUserTypeValue() == 100;
    }

    public String getEmail() {
        return super.getString("email");
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public boolean isBot() {
        return getUserType() == 120;
    }

    public boolean isInternal() {
        return getUserType() == 0;
    }
    public boolean isOrgAdmin() {
        return getBoolean("is_org_admin");
    }

    public boolean isExternal() {
        return getUserType() == 90;
    }

    /**
     * A client is user type 120 (Account.isExternalUser; the customer of customer live chat), not
     * the external type 90 that ProfileDetailsActivity tells apart from it.
     */
    public boolean isClient() {
        // Same test as isBot: user type 120.
        return isBot();
    }

    /**
     * The primary member of a relation binder is its client.
     */
    public boolean isPrimaryMember() {
        return isClient();
    }

    public int getPresenceStatus() {
        return getInt("presence_status");
    }

    public boolean hasSocial() {
        if(social == null) {
            // Cached as a Boolean on first call; later calls skip the client.
            social = getBoolean("has_social");
        }
        return social.booleanValue();
    }

	public boolean isPlaceholderId() {
		String uid = getUserId();
		// Example: "${owner}" counts as a placeholder, while "$owner" or "{owner}" does not; a
		// null id gives false.
		return uid != null && uid.startsWith("${") && uid.endsWith("}");
	}

	public void setViewer(final PresenceInteractor.PresenceData viewer) {
		this.viewer = viewer;
	}


	public void setRank(final int rank) {
		this.rank = rank;
	}
	
	public void setOrderKey(final String orderKey) {
		this.orderKey = orderKey;
	}
	
	public void setRelation(final UserRole userRole) {
		relation = userRole;
	}

	public void loadDefaultAvatar(final String initials, final PropertyListener listener) {
		// Only one default-avatar request at a time: a set request id makes this return at once,
		// and it stays set after a successful load, so later calls do nothing.
		if (!TextUtils.isEmpty(avatarRequestId)) {
			return;
		}

		ApiRequest request = new ApiRequest("GET_DEFAULT_AVATAR");
		avatarRequestId = UUID.randomUUID().toString();
		request.setRequestId(avatarRequestId);
		// The request targets the client's current user id, not this entity's user id.
		request.setTargetId(client.getUserId());
		request.putParameter("initials", initials);

		client.startRequestAsync(request, new FileTransferCallbackAdapter("default_avatar",listener) {
			@Override
			public void onError(final ApiResponse response, final String errorMsg) {
				super.onError(response, errorMsg);
				if (response.isError()) {
					// Clearing the id lets the next call send a new request.
					avatarRequestId = null; // Reset when error occurred.
				}
			}
		});
	}

	public void loadPicture(final PropertyListener listener) {
		// Each call gets a fresh request id, so repeated calls send repeated requests; the adapter
		// reports the result to the listener under the "picture" name.
		super.retrieveProperty("picture", UUID.randomUUID().toString(), new FileTransferCallbackAdapter("picture",listener) {
			@Override
			public void onError(final ApiResponse response, final String errorMsg) {
				super.onError(response, errorMsg);
				response.isError();
			}
		});
	}

	public void loadPicture2x(final PropertyListener listener) {
		super.retrieveProperty("picture2x", UUID.randomUUID().toString(), new FileTransferCallbackAdapter("picture2x",listener) {
			@Override
			public void onError(final ApiResponse response, final String errorMsg) {
				super.onError(response, errorMsg);
				response.isError();
			}
		});
	}

	public void loadPicture4x(final PropertyListener listener) {
		super.retrieveProperty("picture4x", UUID.randomUUID().toString(), new FileTransferCallbackAdapter("picture4x",listener) {
			@Override
			public void onError(final ApiResponse response, final String errorMsg) {
				super.onError(response, errorMsg);
				response.isError();
			}
		});
	}

    public long getCreatedTime() {
        if(createdTime == null)
            createdTime = getLong2("created_time");
        // Unboxed from the Long cached on first call; later changes to created_time are not seen.
        return createdTime;
    }

    public boolean isDigestEmailEnabled() {
        return super.getBoolean("enable_digest_email");
    }

    public long getActionAccessedTime(){
        return super.getLong2("action_accessed_time");
    }

    /** isMyself under the name some callers use. */
    public boolean isMyself2() {
        return isMyself();
    }

    public boolean isMyself(){
        if(myself == null) {
            // Read once per instance; BoardUser's isMyself uses this value only for entries that
            // are not teams.
            myself = getBoolean("is_myself");
        }
        return myself.booleanValue();
    }

    public List<UserTeam> getClientTeams(){
        // Always returns a list, empty when no ids are stored; each team has only its object id
        // set, with no item id.
        List<String> ids = super.getStringList("client_team_ids");
        List<UserTeam> res = new ArrayList<UserTeam>();
        if(ids != null && ids.size() > 0) {
            for(String id : ids) {
                UserTeam team = new UserTeam();
                team.setObjectId(id);
                res.add(team);
            }
        }
        return res;
    }

    public String getDisplayEmail(){
        return super.getString("display_email");
    }

    public String getDisplayId(){
        return getString("display_id");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Needs equal class, item id and object id first, then equal user ids (null matches null).
        if(!super.equals(o)){
            return false;
        }

        User2 user2 = (User2) o;
        return Objects.equals(this.getUserId(), user2.getUserId());
    }

    public String getUniqueId(){
        return super.getString("unique_id");
    }

    public String getDisplayPhoneNumber(){
        return super.getString("display_phone_number");
    }

    public String getExtensionPhoneNumber(){
        return super.getString("extension_phone_number");
    }

    public String getFirstName(){
        return super.getString("first_name");
    }

    @Override
	public int hashCode() {
        // Combines EntityBase's hash with the user id, matching the fields equals compares.
        return Objects.hash(super.hashCode(), getUserId());
	}

    public String getTitle(){
        return super.getString("title");
    }


    public String getLastName(){
        return super.getString("last_name");
    }

    public int getUserTypeValue() {
        if (userTypeValue == -1) {
            userTypeValue = super.getInt("user_type");
        }
        return userTypeValue;
    }

    public String getDisplayName(){
        return buildDisplayName();
	}
    private String buildDisplayName(){
        String first = getFirstName();
        String last = getLastName();
        String displayName = "" ;
        // Order: first and last name, then name, then email, then "". Example: "Ann" and "Lee"
        // give "Ann Lee"; a last name whose first character isCjkChar accepts is placed first with
        // no space, so "王" and "小明" give "王小明"; with only one part present that part is used
        // alone.
        if(!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last))
        {
            if(TextUtils.isEmpty(first))
            {
                displayName = last;
            }
            else if(TextUtils.isEmpty(last))
            {
                displayName = first;
            }
            else
            {
                if(NameFormatter.isCjkChar(last.charAt(0))) {
                    displayName = last + first;
                } else {
                    displayName = first + " " + last;
                }
            }
        }
        else
        {
            displayName = getName();
            if( TextUtils.isEmpty( displayName))
            {
                displayName = getEmail();
                if( displayName == null ) {
                    displayName = "";
                }//end of if
            }//end of if
        }

        // Trimmed, so stray spaces around the name or email never reach callers.
        return displayName.trim();
    }
	
	public String createAvatarData(String initials) {
		final StringBuilder builder = new StringBuilder();
		ApiRequest request = new ApiRequest("GET_DEFAULT_AVATAR");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(client.getUserId());
		request.putParameter("initials", initials);
		
		// The listener appends each string value delivered for the request to the builder.
		PropertyListener listener = new PropertyListener() {
			
			@Override
			public void onStringProperty(String property, String value) {
				builder.append(value);
			}
			
			@Override
			public void onLongProperty(String property, long __unused__, long sequence) {
			}

			@Override
			public void onIntProperty(String property, int value, String objectId) {
			}
		};
		client.startRequest(request,  new FileTransferCallbackAdapter("default_avatar",listener));
		// Returns only what the listener appended by the time startRequest returns; if nothing was
		// delivered by then the result is "".
		return builder.toString();
	}

	public String getOrgName() {
	    //need to check the branding for the org name.
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        // A branding brand name wins over every stored value; the branding interactor is cleared
        // right after this one read.
        String name = brandingInteractor.getString(
                "OrgConfig_BrandName", null);
        brandingInteractor.clear();
        if(!TextUtils.isEmpty(name)) {
            return name;
        }

        // && binds tighter than ||, so this is true for the current user, or when the group id is
        // non-null and equals the profile's binder description; both cases use the profile's
        // binder title.
        if(isMyself() || getUserGroupId() != null && getUserGroupId().equals(
                MyProfileInteractorImpl.getInstance().getBinderDescription())) {
            return MyProfileInteractorImpl.getInstance().getBinderTitle();
        }
        return super.getString("org_name");
    }

    public String getPhoneNumber(){
        return super.getString("phone_number");
    }

    public String getPicture(){
        return super.getString("picture");
    }

    public String getPicture2x(){
        return super.getString("picture2x");
    }

    public String getPicture4x(){
        return super.getString("picture4x");
    }
    public long getPictureSequence(){
        return super.getLong2("picture_sequence");
    }

	public int getRank() { return rank; }

	@Override
	public String toString() {
		// Same format as EntityBase.toString, giving item id and object id only.
		return "EntityBase{" +
				"mId=\'" + id + '\'' +
				", mObjectId=\'" + objectId + '\'' +
				'}';
	}

    public String getName(){
        return getString("name");
    }

    public long getRevision(){
        return super.getLong2("revision");
    }

    public long getSequence(){
        return getLong2("sequence");
    }

	public String getOrderKey() {
		return orderKey;
	}

    public String getGroupId() {
        return super.getString("group_id");
    }

    public String getTimezone(){
        return super.getString("timezone");
    }

    /*
     * The same reads under the names most callers use.
     */

    /**
     * A team (board-member type) entry's id is its group id, as BoardUser.getDisplayTargetId reads it.
     */
    public String getTeamId() {
        return getGroupId();
    }

    public boolean isInternalUser() {
        return isInternal();
    }

    public boolean isClientUser() {
        return isClient();
    }

    public String getWorkPhone() {
        return getWorkPhoneNumber();
    }

    public String getPhone() {
        return getPhoneNumber();
    }

    public boolean isDeactivated() {
        return getBoolean("is_deactivated");
    }

	public long getUpdatedTime() {
		return getLong2("updated_time");
	}

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public String getCompany() {
        return super.getString("company");
    }

    public String getSubtitle() {
        return super.getString("subtitle");
    }
}
