package app.payload;

/**
 * TaggedPayload, Use this class to build a generic payload with a integral tag variable.
 **/
public class TaggedPayload {

    /**
     * tag and payload are fixed once constructed; only firstValue, secondValue and extra can
     * change afterwards.
     */
    private int tag;
    private Object payload;

    public int firstValue;
    public int secondValue;
    public Object extra;

    /**
     * Private so that instances come only from the static factories, and every factory ends in
     * create.
     */
    private TaggedPayload(Object payload, int tag) {
        this.payload = payload;
        this.tag = tag;
    }

    /**
     * Create Tagged payload with payload and tag only. The <b>firstValue</b>,<b>secondValue</b> and <b>extra</b> will be empty.
     *
     * @param payload  A Payload object
     * @param tag      A integral tag
     * @return new instance of TaggedPayload
     **/
    public static TaggedPayload of(Object payload, int tag) {
        // Goes through ofExtra with a null extra, so firstValue and secondValue end up 0 and extra
        // ends up null.
        return ofExtra(payload, tag, null);
    }

    /**
     * Create Tagged payload with payload, tag and two integral values. The <b>extra</b> will be empty.
     *
     * @param payload     A Payload object
     * @param tag         A integral tag
     * @param firstValue  First integral value
     * @param secondValue Second integral value
     * @return new instance of TaggedPayload
     **/
    public static TaggedPayload ofValues(Object payload, int tag, int firstValue, int secondValue) {
        return create(payload, tag, firstValue, secondValue, null);
    }

    /**
     * Create Tagged payload with full parameters;
     *
     * @param payload     A Payload object
     * @param tag         A integral tag
     * @param firstValue  First integral value
     * @param secondValue Second integral value
     * @param extra       Extra object
     * @return new instance of TaggedPayload
     **/
    public static TaggedPayload create(Object payload, int tag, int firstValue, int secondValue, Object extra) {
        TaggedPayload p = new TaggedPayload(payload, tag);
        p.firstValue = firstValue;
        p.secondValue = secondValue;
        p.extra = extra;
        return p;
    }

    /**
     * Create Tagged payload with primary payload and extra object;
     *
     * @param payload A Payload object
     * @param tag     A integral tag
     * @param extra   Extra object
     * @return new instance of TaggedPayload
     **/
    public static TaggedPayload ofExtra(Object payload, int tag, Object extra) {
        // Both integral values are set to 0, so a reader cannot tell an unset value from a real 0.
        return create(payload, tag, 0, 0, extra);
    }


    /**
     * Retrieve tag from TaggedPayload
     *
     * @return tag value
     **/
    public int getTag() {
        return tag;
    }

    /**
     * Retrieve Payload object from TaggedPayload
     *
     * @return payload object
     **/
    public Object getPayload() {
        return payload;
    }

}
