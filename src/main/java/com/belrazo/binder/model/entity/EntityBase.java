/*
 * Base for binder entities, holding an SDK client plus an object id and an item id, and offering
 * typed reads of named item properties through that client. Every getter follows the same order:
 * no client gives a fixed default, caching off reads through the client every time, and caching on
 * serves a key from the map after its first read. retrieveProperty sends an asynchronous request
 * to fetch one property, and equality and hashing use only the two ids.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import apimodel.ApiRequest;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import rpc.BinderService;
import util.StringUtils2;

public abstract class EntityBase extends ObjectRef {
	/**
	 * Null makes every getter return its default (null, false, 0 or the given default) and makes
	 * retrieveProperty do nothing.
	 */
	protected BinderService client;
	protected String objectId;
	protected String id;
	protected boolean cacheEnabled = false;
	/**
	 * Keyed by property name alone and holding whichever boxed type first stored it, so while
	 * caching is on a key must always be read through the same getter or the cast on a later hit
	 * fails.
	 */
	protected Map<String, Object> cache = new HashMap<String, Object>();

	public EntityBase() {
		// Empty object and item ids, still bound to the SDK client.
		this("", "");
	}

	public EntityBase(String bindObjectId) {
		this(bindObjectId, "");
	}

	public EntityBase(String bindObjectId, String bindItemId) {
		// Takes the client from SdkManager.getSdk() at construction time; later changes to that
		// SDK are not seen by this object.
		this(SdkManager.getSdk(), bindObjectId, bindItemId);
	}

	public EntityBase(final BinderService client, final String objectId, final String id) {
		this.client = client;
		this.objectId = objectId;
		this.id = id;
	}

	/**************************************************************************
	 * Protected Impl Methods
	 **************************************************************************/
	protected String getString(final String key) {
		// Caching off means each call reaches the client; caching on stores the first result, null
		// included, and containsKey then returns it without a new read.
		if (client == null) {
			return null;
		} else if (!cacheEnabled) {
			return client.getAccessToken(objectId, id, key);
		} else if (cache.containsKey(key)) {
			return (String) cache.get(key);
		} else {
			String value = client.getAccessToken(objectId, id, key);
			cache.put(key, value);
			return value;
		}
	}

	protected boolean getBoolean(final String key) {
		if (client == null) {
			return false;
		} else if (!cacheEnabled) {
			return client.validate(objectId, id, key);
		} else if (cache.containsKey(key)) {
			return (Boolean) cache.get(key);
		} else {
			boolean value = client.validate(objectId, id, key);
			cache.put(key, value);
			return value;
		}
	}

	protected float getFloat(final String key, final float defaultValue) {
		if (client == null) {
			return defaultValue;
		} else if (!cacheEnabled) {
			final String str = client.getAccessToken(objectId, id, key);
			// A blank value gives the default; any other text goes through Float.valueOf, which
			// throws NumberFormatException when the text is not a number.
			return StringUtils2.isBlank(str) ? defaultValue : Float.valueOf(str);
		} else if (cache.containsKey(key)) {
			return (Float) cache.get(key);
		} else {
			final String str = client.getAccessToken(objectId, id, key);
			// Blank results are not cached, so the next call reads the property again.
			if (StringUtils2.isBlank(str)) {
				return defaultValue;
			}

			final float value = Float.valueOf(str);
			cache.put(key, value);
			return value;
		}

	}

	protected int getInt(final String key) {
		if (client == null) {
			return 0;
		} else if (!cacheEnabled) {
			return client.getCount(objectId, id, key);
		} else if (cache.containsKey(key)) {
			return (Integer) cache.get(key);
		} else {
			int value = client.getCount(objectId, id, key);
			cache.put(key, value);
			return value;
		}
	}

    protected long getLong(final String key) {
        // Same value as getLong2, read through the client's timestamp accessor.
        return getLong2(key);
    }

    protected long getLong2(final String key) {
        if (client == null) {
            return 0;
        } else if (!cacheEnabled) {
            return client.getTimestamp(objectId, id, key);
        } else if (cache.containsKey(key)) {
            return (Long) cache.get(key);
        } else {
            long value = client.getTimestamp(objectId, id, key);
            cache.put(key, value);
            return value;
        }
    }

    protected ArrayList<String> getStringList(final String key) {
        if (client == null) {
            return null;
        } else if (!cacheEnabled) {
            return client.getUserIds(objectId, id, key);
        } else if (cache.containsKey(key)) {
            return (ArrayList<String>) cache.get(key);
        } else {
            ArrayList<String> value = client.getUserIds(objectId, id, key);
            cache.put(key, value);
            return value;
        }
    }

    protected void retrieveProperty(String propName, String requestId, BinderService.RequestCallback cb) {
        if (client == null) {
            return;
        }

        // Fetches one property asynchronously, addressed by this entity's object id and item id
        // under the caller's request id.
        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setTargetId(objectId);
        request.setItemId(id);
        // just one item.
        request.putParameter("properties", Arrays.asList(propName));

        if (cb != null) {
            // The callback flag is set only when a callback is given; a null cb sends the request
            // without asking for one.
            request.setRequiresCallback(true);
        }

        client.startRequestAsync(request, cb);
    }

	public boolean isMock() {
		// Mock item ID starts with "mock"
		return !TextUtils.isEmpty(getId()) && (getId().toLowerCase()).startsWith("mock");
	}

	/**************************************************************************
	 * Public Methods
	 **************************************************************************/
	public void setCacheEnabled(boolean enabled) {
		this.cacheEnabled = enabled;
		// Clears on every toggle, so switching caching on starts from an empty map and never
		// serves values stored earlier.
		cache.clear();
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setObjectId(final String objectId) {
		this.objectId = objectId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final EntityBase that = (EntityBase) o;
		// Only the exact same class can be equal, and then only by item id and object id.
		return new EqualsBuilder().append(id, that.id).append(objectId, that.objectId).isEquals();
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal entities hash alike.
		return new HashCodeBuilder(17, 37).append(id).append(objectId).toHashCode();
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("EntityBase{");
		sb.append("mId='").append(id).append('\'');
		sb.append(", mObjectId='").append(objectId).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public BinderEntity getObjectRef() {
		// Returns a new BinderEntity for the object id on every call.
		return new BinderEntity(objectId);
	}

	public String getObjectId() {
		return objectId;
	}

    /**
     * Receives loaded property values; User2 passes it through FileTransferCallbackAdapter when
     * loading avatars and pictures.
     */
    public interface PropertyListener {

        public void onStringProperty(String property, String value);

        public void onLongProperty(String property, long UNUSED, long sequence);

        public void onIntProperty(String property, int value, String objectId);
    }

	/**
	 * The item id is the entity's id (the second id the constructors bind).
	 */
	public void setItemId(final String itemId) {
		setId(itemId);
	}
}
