package com.belrazo.binder.ui.page.image;

/*
 * Stand-in for the image page renderer (the annotation engine that drew a page's background and
 * its SVG elements and let the user draw on them, which cannot be had here): a page view that
 * shows the page's image, keeps the page's elements as the presenter reports them and tracks the
 * selected element. Elements are not drawn, but for the strokes drawn here with the pen tool, which
 * are saved as SVG path elements of the page, the e-sign fields (outlined, or their pictures once
 * signed). A field dragged from the signing-field bar and dropped on the page is made there; in the
 * signer's turn a tap on an e-sign field signs it.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.StringRes;

import com.annotation.svg.LineToSegment;
import com.annotation.svg.MoveToSegment;
import com.annotation.svg.PathElement;
import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.pageview.common.PageTouchHandler;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.page.PageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import annotation.ElementType2;
import core.AppContext;
import signature.SignatureHelper;

public class ImagePageView extends PageView implements ImagePageView2 {
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final TextView downloadPrompt;
    private final Map<String, Element2> elements = new LinkedHashMap<>();
    private final List<Position> comments = new ArrayList<>();
    /** The pictures of signed fields, by their files. */
    private final Map<String, Bitmap> pictures = new java.util.HashMap<>();
    private PageImageContract presenter;
    private PageLayer.Callback calriZoDragListener;
    private String selectedElementId;
    private List<SvgElement2> svgElements;
    private boolean elementsChanged;

    public ImagePageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        downloadPrompt = new TextView(context);
        downloadPrompt.setText(StringRes.download);
        downloadPrompt.setVisibility(GONE);
        downloadPrompt.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.downloadOriginalImage(true);
            }
        });
        addView(downloadPrompt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    private int penColor = Color.BLACK;
    private float penWidth = 4f;
    /** The strokes drawn here, the one being drawn last, and that one's SVG outline. */
    private final List<PathElement> strokes = new ArrayList<>();
    private final StringBuilder outline = new StringBuilder();

    @Override
    public void setColor(int color) {
        penColor = color;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        penWidth = strokeWidth;
    }

    /** The pen tool draws a stroke with the finger; the finished stroke is saved as a path element. */
    @Override
    public void onPageTouch(PageTouchHandler touch) {
        if (touch.getAction() == MotionEvent.ACTION_UP && signField(touch.getX(), touch.getY())) {
            return;
        }
        if (getAnnotationTool() != ElementType2.Points || presenter == null) {
            return;
        }
        if (touch.getAction() == MotionEvent.ACTION_DOWN) {
            PathElement stroke = new PathElement();
            stroke.setStrokeColor(penColor);
            stroke.setStrokeWidth(penWidth);
            stroke.setOpacity(255);
            stroke.getSegments().add(new MoveToSegment(touch.getX(), touch.getY()));
            strokes.add(stroke);
            outline.setLength(0);
            outline.append(String.format(Locale.US, "M%.1f %.1f", touch.getX(), touch.getY()));
        } else if (!strokes.isEmpty()) {
            PathElement stroke = strokes.get(strokes.size() - 1);
            stroke.getSegments().add(new LineToSegment(touch.getX(), touch.getY()));
            outline.append(String.format(Locale.US, " L%.1f %.1f", touch.getX(), touch.getY()));
            if (touch.getAction() == MotionEvent.ACTION_UP) {
                presenter.createElement2(UUID.randomUUID().toString(), "<path d=\"" + outline + "\" " + stroke.getSvgStyle() + "/>",
                        stroke.getTypeCode(), null, null, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                            }
                        });
            }
        }
        if (!strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).updatePath();
        }
        invalidate();
    }

    /**
     * In the signer's turn (sign stage 2) a tap on an e-sign field of the page signs it: a stamp
     * field (type 120) with the stamp the signer picks, any other with the signer's signature.
     */
    private boolean signField(float x, float y) {
        if (calriZoDragListener == null) {
            // The screen that hosts the page's fragment.
            androidx.fragment.app.Fragment page = androidx.fragment.app.FragmentManager.findFragment(this);
            if (page.getParentFragment() instanceof PageLayer.Callback) {
                calriZoDragListener = (PageLayer.Callback) page.getParentFragment();
            }
        }
        if (AppContext.getInstance().getSignStage() != 2 || presenter == null || calriZoDragListener == null) {
            return false;
        }
        float[] point = {x, y};
        Matrix toPage = new Matrix();
        imageView.getImageMatrix().invert(toPage);
        toPage.mapPoints(point);
        for (Element2 element : elements.values()) {
            RectF bounds = boundsOf(element.getSvgTag());
            if (SignatureHelper.isSignatureType(element.getSvgTagType()) && bounds != null && bounds.contains(point[0], point[1])) {
                setAnnotationEditMode(false);
                if (element.getSvgTagType() == 120) {
                    calriZoDragListener.onStampSelected(path -> sign(element, bounds, path));
                } else {
                    sign(element, bounds, calriZoDragListener.getSignaturePath());
                }
                return true;
            }
        }
        return false;
    }

    /** The kinds of field the signing-field bar drags, by the label of what it drags. */
    private static final Map<String, Integer> FIELD_TYPES = new java.util.HashMap<>();

    static {
        FIELD_TYPES.put("signature", 60);
        FIELD_TYPES.put("ab", 70);
        FIELD_TYPES.put("date", 80);
        FIELD_TYPES.put("text", 90);
        FIELD_TYPES.put("checkbox", 100);
        FIELD_TYPES.put("fullName", 110);
        FIELD_TYPES.put("stamp", 120);
    }

    /**
     * A field dragged from the signing-field bar is made where it is dropped, the size of the
     * dragged field, through the page presenter (which, as the preparer draws fields, gives it to
     * the signee whose bar it came from); the screen is told the field of that kind is placed.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        Integer type = event.getClipDescription() == null ? null : FIELD_TYPES.get(String.valueOf(event.getClipDescription().getLabel()));
        if (type == null || presenter == null) {
            return false;
        }
        if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof View) {
            // Placing a field draws on the page (the preparer's mode).
            enterDrawMode();
            View dragged = (View) event.getLocalState();
            float[] corners = {event.getX() - dragged.getWidth() / 2f, event.getY() - dragged.getHeight() / 2f,
                    event.getX() + dragged.getWidth() / 2f, event.getY() + dragged.getHeight() / 2f};
            Matrix toPage = new Matrix();
            imageView.getImageMatrix().invert(toPage);
            toPage.mapPoints(corners);
            presenter.createElement2(UUID.randomUUID().toString(), String.format(Locale.US, "<image x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\"/>",
                    corners[0], corners[1], corners[2] - corners[0], corners[3] - corners[1]), type, null, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError3(int errorCode, String message) {
                    // The presenter has shown the error.
                }
            });
            androidx.fragment.app.Fragment page = androidx.fragment.app.FragmentManager.findFragment(this);
            if (page.getParentFragment() instanceof com.belrazo.binder.ui.pageview.PageViewBase) {
                ((com.belrazo.binder.ui.pageview.PageViewBase) page.getParentFragment()).onStateChanged(type);
            }
        }
        return true;
    }

    /** The field's picture becomes the given one; the field is signed. */
    private void sign(Element2 element, RectF bounds, String path) {
        AppContext.getInstance().markSigned(element.getId());
        String svg = String.format(Locale.US, "<image x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" href=\"%s\"/>",
                bounds.left, bounds.top, bounds.width(), bounds.height(), path);
        presenter.updateElement2(element.getId(), svg, element.getSvgTagType(), Collections.singletonList(new File(path).getName()),
                Collections.singletonList(path), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }
                });
    }

    /** The x, y, width and height attributes of an SVG tag, or null without them. */
    private static RectF boundsOf(String svg) {
        float[] values = new float[4];
        String[] names = {"x", "y", "width", "height"};
        for (int i = 0; i < names.length; i++) {
            java.util.regex.Matcher value = java.util.regex.Pattern.compile("\\s" + names[i] + "=\"([-0-9.]+)\"").matcher(svg == null ? "" : svg);
            if (!value.find()) {
                return null;
            }
            values[i] = Float.parseFloat(value.group(1));
        }
        return new RectF(values[0], values[1], values[0] + values[2], values[1] + values[3]);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A signed field's picture (an image element with its file) is drawn over the page.
        canvas.save();
        canvas.concat(imageView.getImageMatrix());
        for (Element2 element : elements.values()) {
            java.util.regex.Matcher href = java.util.regex.Pattern.compile("<image\\s.*href=\"([^\"]+)\"").matcher(element.getSvgTag() == null ? "" : element.getSvgTag());
            RectF bounds = boundsOf(element.getSvgTag());
            Bitmap picture = href.find() && bounds != null ? pictures.computeIfAbsent(href.group(1), BitmapFactory::decodeFile) : null;
            if (picture != null) {
                canvas.drawBitmap(picture, null, bounds, null);
            } else if (bounds != null && SignatureHelper.isSignatureType(element.getSvgTagType())) {
                canvas.drawRect(bounds, FIELD_OUTLINE);
            }
        }
        canvas.restore();
        for (PathElement stroke : strokes) {
            stroke.drawSelf(canvas);
        }
    }

    /** An e-sign field not signed yet: its outline. */
    private static final android.graphics.Paint FIELD_OUTLINE = new android.graphics.Paint();

    static {
        FIELD_OUTLINE.setStyle(android.graphics.Paint.Style.STROKE);
        FIELD_OUTLINE.setColor(Color.BLACK);
    }

    /** A page shown in the pager starts as it is put on screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onPageStart();
    }

    /** Starts the page: the entity PageFragment set as this view's tag is loaded. */
    @Override
    public void onPageStart() {
        Object tag = getTag();
        if (tag instanceof Page) {
            entity = (Page) tag;
        } else if (tag instanceof Document2) {
            entity = ((Document2) tag).getFirstPage();
        }
        if (entity == null || presenter != null) {
            return;
        }
        presenter = new PageImagePresenter();
        presenter.setContext(getContext());
        presenter.setPage(entity);
        presenter.attachView(this);
        presenter.loadImage();
    }

    @Override
    public void onPageDestroyed() {
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onElementSelected(String elementId) {
        selectedElementId = elementId;
        svgElements = null;
    }

    public void setCalriZoDragListener(PageLayer.Callback listener) {
        calriZoDragListener = listener;
    }

    public String getSelectedElementId() {
        return selectedElementId;
    }

    /** The page's current element, which the signing header's button moves on from: the selected one. */
    @Override
    public String getCurrentElementId() {
        return selectedElementId;
    }

    /** The SVG elements selected together, or null when a single element (or none) is selected. */
    public List<SvgElement2> getSvgElements() {
        return svgElements;
    }

    public void setSvgElements(List<SvgElement2> selected) {
        svgElements = selected;
    }

    public boolean getElementsChanged() {
        return elementsChanged;
    }

    public void setElementsChanged(boolean changed) {
        elementsChanged = changed;
    }

    public Map<String, Element2> getElements() {
        return elements;
    }

    public List<Position> getComments() {
        return comments;
    }

    /** Drops the selection and any drawing in progress. */
    public void resetDrawing() {
        selectedElementId = null;
        svgElements = null;
        invalidate();
    }

    /** Loads the page's image and elements again. */
    public void refreshPage() {
        if (presenter != null) {
            presenter.loadImage();
        }
    }

    /** Signing on this page is done: the selection is cleared and the page redrawn. */
    public void showSigningDone() {
        elementsChanged = false;
        resetDrawing();
    }

    /** While fields are placed or signed on the page (a signing mode) the page takes the touches, not the pager. */
    @Override
    public boolean isPageSelectable() {
        return AppContext.getInstance().getSigningMode() != 0;
    }

    /** The preparer places fields (draw mode, 1); the signer fills them in their turn (sign stage 2). */
    @Override
    public boolean canEdit() {
        return isPageEditable() || AppContext.getInstance().getSigningMode() == 1 || AppContext.getInstance().getSignStage() == 2;
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void showImage(String path, int rotation, boolean isGif, boolean isOriginal, String mimeType) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
        imageView.setRotation(rotation);
    }

    @Override
    public void showBlankPage() {
        imageView.setImageDrawable(null);
    }

    @Override
    public void setDownloadPromptVisible(boolean visible) {
        downloadPrompt.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), StringRes.error_default, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showEditNotAllowed() {
        Toast.makeText(getContext(), StringRes.edit_not_allowed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showComments(List<Position> list) {
        comments.clear();
        if (list != null) {
            comments.addAll(list);
        }
        invalidate();
    }

    @Override
    public void onElementsLoaded(List<Element2> list) {
        elements.clear();
        onElementsCreated(list);
    }

    @Override
    public void onElementsCreated(List<Element2> list) {
        for (Element2 element : list) {
            elements.put(element.getId(), element);
        }
        elementsChanged = true;
        invalidate();
    }

    @Override
    public void onElementsUpdated(List<Element2> list) {
        onElementsCreated(list);
    }

    @Override
    public void onElementsDeleted(List<Element2> list) {
        for (Element2 element : list) {
            elements.remove(element.getId());
            if (element.getId() != null && element.getId().equals(selectedElementId)) {
                selectedElementId = null;
            }
        }
        elementsChanged = true;
        invalidate();
    }

    @Override
    public void onElementSigned(String elementId) {
        elementsChanged = true;
        invalidate();
    }

    @Override
    public void refreshElement(Element2 element) {
        elements.put(element.getId(), element);
        invalidate();
    }

    @Override
    public void replaceElementId(String oldId, String newId) {
        Element2 element = elements.remove(oldId);
        if (element != null) {
            element.setId(newId);
            elements.put(newId, element);
        }
        if (oldId != null && oldId.equals(selectedElementId)) {
            selectedElementId = newId;
        }
    }
}
