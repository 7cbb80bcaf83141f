/*
 * One lazily created instance holds page-editor state that screens read and write through plain
 * setters and getters, many of them alias names that forward to a single field. Setting the
 * current signature, the signee or the current signee also files each of their elements under that
 * signature in an owner map, which getSignature(id), isSigned and isSignedByUser then consult.
 * Sizes derive from one density value, set directly or read from the resources by apply(), and
 * resources fall back to the application context's when none were set.
 */
package core;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.interactor.Variable;
import com.belrazo.mepsdk.util2.ActorNames;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ApplicationDelegate;

/**
 * Shared state of the annotation / e-sign page editor: the page mode and signing stage, the
 * signatures of the file and who owns which element, the current user's signature and the signee
 * being assigned, drawing tool state, colours and the sizes derived from the screen density, and
 * the signature dialog's labels and image paths.
 *
 * Modes: 0 view, 1 prepare (assign fields), 2 sign, 3 read-only, 4 self-sign.
 */
public class AppContext {

    /** Annotation colours; the page editor takes index 3 for the pen and 6 for highlight/arrow. */
    public static final int[] COLORS = {
            Color.BLACK, Color.RED, Color.rgb(0xFF, 0x98, 0x00), Color.rgb(0x21, 0x6F, 0xE6),
            Color.rgb(0x2E, 0xA0, 0x43), Color.rgb(0x8E, 0x44, 0xAD), Color.rgb(0xFF, 0xD6, 0x00)
    };
    /**
     * Same array object as COLORS, not a copy, so writing an entry through either name changes
     * both.
     */
    public static final int[] COLOR_PALETTE = COLORS;

    /**
     * Created on the first getInstance() call and kept for the life of the process; nothing in
     * this class resets it.
     */
    private static AppContext instance;

    private int mode;
    private int signStage;
    private boolean signFlow;
    private int toolType;
    private SvgElement2 selectedElement;
    private SvgElement2 copiedElement;
    private Bitmap stampImage;
    private Bitmap signatureImage;
    private boolean eraserMode;
    private boolean textMode;

    /** The signature owning each element id of the open file. */
    private final Map<String, Signature> elementOwners = new LinkedHashMap<>();
    /**
     * Element ids the editor marked through markSigned; isSigned checks here before the elements'
     * own flags, and this class never removes an entry.
     */
    private final java.util.Set<String> signedElements = new java.util.HashSet<>();
    private Signature currentSignature;
    private Signature signee;
    private Signature currentSignee;
    private int signeeColor;
    /**
     * Starts as COLORS[3] until setAnnotationColor changes it; getThemeColor returns this value.
     */
    private int annotationColor = COLORS[3];

    private RectF pageBounds;
    private Resources resources;
    /**
     * 1 until setDensity or apply() changes it, so sizes are unscaled before then.
     */
    private float density = 1f;
    /**
     * True after setDensity, which stops apply() from overwriting the chosen density with the
     * display's.
     */
    private boolean densitySet;
    private float textSize;

    private String title;
    private String subtitle;
    private String hint;
    private String positiveLabel;
    private String negativeLabel;
    private String neutralLabel;
    private String doneLabel;

    private String signaturePath;
    private String initialsPath;
    private String pendingSignature;
    private String checkboxEmptyPath;
    private String checkboxCheckedPath;
    private String radioEmptyPath;
    private String radioCheckedPath;
    private String basePath;

    private boolean sequential;
    private List<Variable> variables;
    private boolean mandatory;
    private boolean privateMode;
    private boolean anonymous;
    private boolean refreshPending;
    private boolean signatureChanged;
    private int userRole;
    private int binderType;
    private int platform;
    private int borderMode;

    /**
     * Synchronized so two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static AppContext get() {
        return getInstance();
    }

    /**
     * Goes through getResources(), so it needs either setResources or a live ApplicationDelegate
     * context; with neither, getResources() returns null and this call throws.
     */
    public static String getString(int resId) {
        return getInstance().getResources().getString(resId);
    }

    public Application getApplication() {
        // Takes the application context of whatever context ApplicationDelegate holds, so it works
        // whether that context is an activity or the application.
        return (Application) ApplicationDelegate.getContext().getApplicationContext();
    }

    public Resources getResources() {
        // When setResources was never called, the delegate context's resources are returned
        // without being stored, so each call asks the context again; if that context is null too,
        // the result is null.
        if (resources == null) {
            Context context = ApplicationDelegate.getContext();
            if (context != null) {
                return context.getResources();
            }
        }
        return resources;
    }

    public void setResources(Resources resources) {
        // A value given here also lets apply() read the display density from it.
        this.resources = resources;
    }

    // ---- modes and stages

    public int getMode() {
        // One of the mode numbers listed on the class; getShowMode, getSigningMode, getAppMode and
        // getDisplayMode all return this same value.
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPageMode(int mode) {
        setMode(mode);
    }

    public int getShowMode() {
        return getMode();
    }

    public int getSigningMode() {
        return getMode();
    }

    public int getAppMode() {
        return getMode();
    }

    public int getDisplayMode() {
        return getMode();
    }

    public int getSignStage() {
        // getState() returns this and setStep() writes it; the class gives the stage numbers no
        // meaning of its own.
        return signStage;
    }

    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public void setStep(int step) {
        setSignStage(step);
    }

    public int getState() {
        return getSignStage();
    }

    public void setSignFlow(boolean signFlow) {
        this.signFlow = signFlow;
    }

    // ---- drawing tools

    public int getToolType() {
        return toolType;
    }

    public void setToolType(int toolType) {
        this.toolType = toolType;
    }

    public void setSelectedElement(SvgElement2 selectedElement) {
        this.selectedElement = selectedElement;
    }

    public void setCopiedElement(SvgElement2 copiedElement) {
        this.copiedElement = copiedElement;
    }

    public void setStampImage(Bitmap stampImage) {
        this.stampImage = stampImage;
    }

    public void setSignatureImage(Bitmap signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    // ---- signatures and element owners

    /** Records signature as the owner of each of its elements. */
    public void updateSignature(Signature signature) {
        // A null signature, or one with a null element list, leaves the map untouched.
        if (signature == null) return;
        List<SignatureElement> elements = signature.getElements();
        if (elements != null) {
            for (SignatureElement element : elements) {
                // An id already owned by another signature passes to this one, since the last put
                // wins; for example, setSignee(a) then setCurrentSignee(b), both holding element
                // x, makes getSignature("x") return b.
                elementOwners.put(element.getId(), signature);
            }
        }
    }

    /** The signature that owns the element with this id, or null. */
    public Signature getSignature(String elementId) {
        // Checked first so a null id never reaches the map and always yields null.
        if (elementId == null) return null;
        return elementOwners.get(elementId);
    }

    public Signature getOwner(String elementId) {
        return getSignature(elementId);
    }

    public Signature getAssignee(String elementId) {
        return getSignature(elementId);
    }

    public Signature getElementAssignee(String elementId) {
        return getSignature(elementId);
    }

    public Signature findMember(String elementId) {
        return getSignature(elementId);
    }

    private SignatureElement findElement(String elementId) {
        Signature owner = getSignature(elementId);
        // A found owner means elementId was non-null, so the equals call below cannot throw; the
        // loop rescans the owner's list because the map keeps the signature, not the element.
        if (owner == null || owner.getElements() == null) return null;
        for (SignatureElement element : owner.getElements()) {
            if (elementId.equals(element.getId())) return element;
        }
        return null;
    }

    public boolean isSigned(String elementId) {
        // A local mark answers true without looking up the element, so it holds even for ids with
        // no known owner.
        if (signedElements.contains(elementId)) {
            return true;
        }
        SignatureElement element = findElement(elementId);
        // Either of the element's two flags counts; an id with no owner and no mark is unsigned.
        return element != null && (element.isSigned() || element.isSignedFlag());
    }

    /** The page editor's record of a field it has just signed, before the server holds it. */
    public void markSigned(String elementId) {
        signedElements.add(elementId);
    }

    /** Signed, and owned by the current user's signature. */
    public boolean isSignedByUser(String elementId) {
        Signature owner = getSignature(elementId);
        // All three must hold: an owner exists, it equals currentSignature, and isSigned is true
        // by mark or by flag.
        return owner != null && owner.equals(currentSignature) && isSigned(elementId);
    }

    /** The current user's signature in the open file. */
    public void setCurrentSignature(Signature signature) {
        this.currentSignature = signature;
        // Also files this signature's elements under it in the owner map, so getSignature(id)
        // finds them without a separate call; setting null changes only the current signature.
        updateSignature(signature);
    }

    public Signature getSignature() {
        return currentSignature;
    }

    public Signature getMySignature() {
        return getSignature();
    }

    public Signature getCurrentUser() {
        return getSignature();
    }

    public EntityBase getUserFeed() {
        return getSignature();
    }

    public String getCurrentUserName() {
        // Null when there is no current signature or it has no actor; otherwise the display name
        // that ActorNames builds for that actor.
        if (currentSignature == null || currentSignature.getActor() == null) return null;
        return ActorNames.getDisplayNameOfEntity(currentSignature.getActor());
    }

    /** Name used where the user has none (anonymous boards): the "anonymous" label. */
    public String getDefaultName() {
        // Returns whatever setNegativeLabel last stored; null until then.
        return negativeLabel;
    }

    /** The signee acting on the file (the signer in their turn). */
    public Signature getSignee() {
        return signee;
    }

    public void setSignee(Signature signee) {
        this.signee = signee;
        updateSignature(signee);
    }

    /** The signee that a field placed now is given to: the one whose field bar is shown. */
    public Signature getAssignee() {
        // Returns currentSignature, the value setCurrentSignature stored, not the signee field.
        return getSignature();
    }

    /** In prepare mode, the signee whose fields may be edited. */
    public EntityBase getBinder() {
        // Returns the signee field that setSignee stored.
        return getSignee();
    }

    public Signature getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(Signature currentSignee) {
        this.currentSignee = currentSignee;
        updateSignature(currentSignee);
    }

    public int getSigneeColor() {
        return signeeColor;
    }

    public void setSigneeColor(int signeeColor) {
        this.signeeColor = signeeColor;
    }

    // ---- colours

    public void setAnnotationColor(int annotationColor) {
        this.annotationColor = annotationColor;
    }

    public int getThemeColor() {
        return annotationColor;
    }

    /** The assigned signee's colour in prepare mode, else the theme colour. */
    public int getDefaultColor() {
        // Example: mode 1 with signeeColor set to red gives red; mode 1 with signeeColor 0, or any
        // other mode, gives the annotation colour, which is COLORS[3] by default. Opaque black is
        // a nonzero int, so only 0 means unset.
        return mode == 1 && signeeColor != 0 ? signeeColor : getThemeColor();
    }

    public int getDefaultBorderColor() {
        return getDefaultColor();
    }

    /** Text of fields the user can't act on (read-only mode) is greyed. */
    public boolean isGrayedOut() {
        return mode == 3;
    }

    // ---- page geometry and sizes

    public RectF getPageBounds() {
        return pageBounds;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
        this.densitySet = true;
    }

    public float getScale() {
        return density;
    }

    public float getStrokeScale() {
        return density;
    }

    public int getBorderWidth() {
        // Rounds the density and never goes below 1 pixel: 0.75 gives 1, 2.625 gives 3, and 0.4
        // rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(density));
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getFontSize() {
        // Example: a text size of 14 at density 2 gives 28; before setTextSize the result is 0.
        return textSize * density;
    }

    /** Makes the style settings take effect: the sizes follow the density set before. */
    public void apply() {
        // Only resources given through setResources are read here; the delegate-context fallback
        // in getResources() is not consulted, and with neither set the density stays as it was.
        if (resources != null && !densitySet) {
            density = resources.getDisplayMetrics().density;
        }
    }

    public int getBorderMode() {
        return borderMode;
    }

    public int getUserRole() {
        return userRole;
    }

    public int getBinderType() {
        return binderType;
    }

    public int getPlatform() {
        return platform;
    }

    // ---- signature dialog labels and placeholders

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    public void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

    public void setNeutralLabel(String neutralLabel) {
        this.neutralLabel = neutralLabel;
    }

    public void setDoneLabel(String doneLabel) {
        this.doneLabel = doneLabel;
    }

    public String getDefaultPlaceholder() {
        return hint;
    }

    public String getTextPlaceholder() {
        return getDefaultPlaceholder();
    }

    public String getLeftPlaceholder() {
        return getDefaultPlaceholder();
    }

    public String getBottomPlaceholder() {
        return getDefaultPlaceholder();
    }

    public String getCheckboxPlaceholder() {
        return getDefaultPlaceholder();
    }

    public String getRadioPlaceholder() {
        return getDefaultPlaceholder();
    }

    public String getRatioPlaceholder() {
        return getDefaultPlaceholder();
    }

    // ---- image paths

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getSignatureImagePath() {
        return getSignaturePath();
    }

    public String getInitialsPath() {
        return initialsPath;
    }

    public void setInitialsPath(String initialsPath) {
        this.initialsPath = initialsPath;
    }

    public String getAlternateSignaturePath() {
        return getInitialsPath();
    }

    public void setPendingSignature(String path) {
        this.pendingSignature = path;
    }

    public void setCheckboxEmptyPath(String path) {
        this.checkboxEmptyPath = path;
    }

    public void setCheckboxCheckedPath(String path) {
        this.checkboxCheckedPath = path;
    }

    public void setRadioEmptyPath(String path) {
        this.radioEmptyPath = path;
    }

    public void setRadioCheckedPath(String path) {
        this.radioCheckedPath = path;
    }

    public String getCheckedBoxPath() {
        return checkboxCheckedPath;
    }

    public String getUncheckedBoxPath() {
        return checkboxEmptyPath;
    }

    public String getCheckedCirclePath() {
        return radioCheckedPath;
    }

    public String getUncheckedCirclePath() {
        return radioEmptyPath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /** Folder of a local binder's resources, ending in a separator, or null. */
    public String getResourceDir() {
        // Null or empty is returned as given; otherwise a separator is added only when missing, so
        // "files/doc" becomes "files/doc/" on Android and "files/doc/" is left as is.
        if (TextUtils.isEmpty(basePath)) return basePath;
        return basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    }

    // ---- signing settings

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        // The list given to setVariables, not a copy; null until set.
        return variables;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setPrivateMode(boolean privateMode) {
        this.privateMode = privateMode;
    }

    /** Private (anonymous board) signing hides the drawing tools. */
    public boolean isRestricted() {
        // Reads the flag that setPrivateMode sets.
        return privateMode;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void setSignatureChanged(boolean signatureChanged) {
        this.signatureChanged = signatureChanged;
    }
}
