/*
 * Carries one page element's ids, SVG tag, type, temporary signee, client UUID and a flag as a
 * Serializable value. Setters store their values without checks.
 */
package com.belrazo.binder.model.entity;

import java.io.Serializable;

public class PageElementData implements Serializable {
    private String pageId;
    private String elementId;
    private String svgTag;
    private int type;
    /**
     * Serializing this object also serializes the signee, so a non-null signee must be
     * serializable at run time or writing fails.
     */
    private Signature tempSignee;
    private String clientUuid;
    private boolean flag;
    public String getClientUuid() {
        return clientUuid;
    }

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSvgTag() {
        return svgTag;
    }

    public Signature getTempSignee() {
        return tempSignee;
    }

    public int getType() {
        return type;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setClientUuid(String uuid) {
        this.clientUuid = uuid;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }

    public void setTempSignee(Signature tempSignee) {
        this.tempSignee = tempSignee;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Lists every field except flag, prefixed with Element2.
        return "Element2{" + "pageId='" + pageId + '\'' + ", element_id='" + elementId + '\''
               + ", svg_tag='" + svgTag + '\'' + ", type=" + type + ", tempSignee=" + tempSignee
               + ", clientUuid='" + clientUuid + '\'' + '}';
    }
}
