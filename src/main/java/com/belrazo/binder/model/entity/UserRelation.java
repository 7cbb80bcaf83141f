/*
 * Wraps a user's relation entry as reads of its binder item properties, on top of User2's getters.
 * Statuses and counts are read as ints, and the order number is parsed from text with a fallback.
 */
package com.belrazo.binder.model.entity;

public final class UserRelation extends User2
{
	public UserRelation(String bindObjectId, String bindItemId)
	{
		super(bindObjectId, bindItemId);
	}

	public int getGroupUserStatus(){
		return getInt("group_user_status");
	}

	public long getInvitedTime() {
		return getLong2("invited_time");
	}

	public int getOrderNumber(){
		// Example: "12" gives 12; null, "" or "abc" make parseInt throw NumberFormatException,
		// which is caught so Integer.MAX_VALUE is returned, placing unnumbered entries after any
		// parsed number in ascending order.
		int res = Integer.MAX_VALUE;
		try{
			int orderNumber = Integer.parseInt(super.getString("order_number"));
			res = orderNumber;
		}catch(NumberFormatException ex){

		}
		return res;
	}

	public int getRelationStatus(){
		return getInt("relation_status");
	}

	public boolean isAccepted(){
		int status = getGroupUserStatus();
		// Accepted only when group_user_status is exactly 40.
		return (status == 40);
	}

	@Override
	public String toString() {
		return "UserRelation{" +
				"mItemId='" + id + '\'' +
				", mUserId='" + getUserId() + '\'' +
				", mStatus='" + getRelationStatus() + '\'' +
				'}';
	}

	public boolean isHidden() {
		return getBoolean("is_hidden");
	}

	public String getSocialType() {
		return getString("social_type");
	}

	public int getMemberCount() {
		return getInt("member_count");
	}
}
