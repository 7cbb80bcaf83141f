/*
 * Parses an svg string with an XML pull parser, building one annotation element per known tag
 * through create, which reads that tag's attributes and then passes the rest to applyCommon. A
 * stack of open tags lets each new element be attached to the nearest enclosing group, or kept as
 * a root when no group encloses it. Character data inside text elements is gathered while parsing
 * and set on them only after the document ends. The used set is instance state shared by create,
 * get and applyCommon; it is reset for each tag, and each parse call works on a new instance.
 */
package svgparser;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;

import com.annotation.svg.ContainerElement;
import com.annotation.svg.ClosePathSegment;
import com.annotation.svg.CurveToSegment;
import com.annotation.svg.LineToSegment;
import com.annotation.svg.MoveToSegment;
import com.annotation.svg.PathElement;
import com.annotation.svg.PathSegment;
import com.annotation.svg.SvgAudioElement;
import com.annotation.svg.SvgCircleElement;
import com.annotation.svg.SvgElement2;
import com.annotation.svg.SvgImageElement;
import com.annotation.svg.SvgLineElement;
import com.annotation.svg.SvgRectElement;
import com.annotation.svg.SvgTextElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the svg tag of a page element into annotation elements. Root elements are the shapes
 * directly under the svg root; elements lists every shape built, groups and their children
 * included, in document order.
 */
public class SvgParser {
    /**
     * A signed decimal with optional fraction and exponent: "-1.5e3", ".5" and "3." all match;
     * "1.2.3" yields "1.2" and then ".3".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * A path token is one command letter among M, L, H, V, C and Z in either case, or a number;
     * other characters, commas and spaces included, only separate tokens.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    private final List<SvgElement2> rootElements = new ArrayList<>();
    private final List<SvgElement2> elements = new ArrayList<>();
    /**
     * Names of the attributes read through get while building the current tag; cleared at the
     * start of each create and subtracted in applyCommon.
     */
    private final Set<String> used = new HashSet<>();

    /**
     * A null or empty string gives a parser with both lists empty; malformed XML makes the pull
     * parser throw.
     */
    public static SvgParser parse(String svg) throws XmlPullParserException, IOException {
        SvgParser result = new SvgParser();
        if (svg == null || svg.isEmpty()) {
            return result;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(svg));
        // Open tags, innermost last; a tag that builds no element (svg, tspan, ...) stands as null.
        List<SvgElement2> open = new ArrayList<>();
        // Keyed by the element object itself, so each text element keeps its own text whatever its
        // equals does.
        Map<SvgElement2, StringBuilder> texts = new IdentityHashMap<>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Unknown tags give null, which is still pushed below so the END_TAG pop stays
                // paired with its START_TAG.
                SvgElement2 element = result.create(parser);
                if (element != null) {
                    // Null entries are skipped, so a shape inside an unknown tag inside a group
                    // still joins that group.
                    SvgElement2 parent = nearest(open);
                    // A parent that is not a group, such as a text element, does not take
                    // children; the new element becomes a root instead.
                    if (parent instanceof ContainerElement) {
                        parent.getChildren().add(element);
                        element.setParent((ContainerElement) parent);
                    } else {
                        result.rootElements.add(element);
                    }
                    result.elements.add(element);
                }
                // Exactly one entry is pushed per START_TAG, possibly null, matching the single
                // removal on each END_TAG.
                open.add(element);
            } else if (event == XmlPullParser.TEXT) {
                // Text inside a tspan of a text element reaches that text element, since the
                // tspan's entry is null; text whose nearest built element is not a text element is
                // dropped.
                SvgElement2 owner = nearest(open);
                if (owner instanceof SvgTextElement) {
                    StringBuilder text = texts.get(owner);
                    if (text == null) {
                        texts.put(owner, text = new StringBuilder());
                    }
                    // Pieces are joined in document order: "Hello " and "world" from two tspans
                    // become "Hello world", along with any whitespace between them.
                    text.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                open.remove(open.size() - 1);
            }
            event = parser.next();
        }
        // Text is set only once all pieces are gathered; each element appears once, so the map's
        // order does not matter.
        for (Map.Entry<SvgElement2, StringBuilder> text : texts.entrySet()) {
            ((SvgTextElement) text.getKey()).setText(text.getValue().toString());
        }
        return result;
    }

    /**
     * Searches from the innermost open tag outward; null when no open tag built an element.
     */
    private static SvgElement2 nearest(List<SvgElement2> open) {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i) != null) {
                return open.get(i);
            }
        }
        return null;
    }

    public List<SvgElement2> getRootElements() {
        return rootElements;
    }

    public List<SvgElement2> getElements() {
        return elements;
    }

    private SvgElement2 create(XmlPullParser parser) {
        used.clear();
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        String tag = parser.getName();
        SvgElement2 element;
        // Tag names match exactly, so "textArea" is known but "Rect" or "textarea" gives null.
        switch (tag) {
            case "g": {
                ContainerElement group = new ContainerElement();
                // The group gets an empty list here so parse can add its children to it.
                group.setChildren(new ArrayList<SvgElement2>());
                element = group;
                break;
            }
            case "path": {
                PathElement path = new PathElement();
                // A missing "d" gives a path with no segments.
                path.applySegments(parsePathData(get(attrs, "d")));
                element = path;
                break;
            }
            case "polyline":
            case "polygon": {
                PathElement path = new PathElement();
                // Only a polygon is closed back to its first point.
                path.applySegments(parsePoints(get(attrs, "points"), tag.equals("polygon")));
                element = path;
                break;
            }
            case "line": {
                SvgLineElement line = new SvgLineElement();
                // A missing coordinate reads as 0 through number(null).
                line.setX1(number(get(attrs, "x1")));
                line.setY1(number(get(attrs, "y1")));
                line.setX2(number(get(attrs, "x2")));
                line.setY2(number(get(attrs, "y2")));
                element = line;
                break;
            }
            case "rect": {
                SvgRectElement rect = new SvgRectElement();
                rect.setRectX(number(get(attrs, "x")));
                rect.setRectY(number(get(attrs, "y")));
                rect.setRectWidth(number(get(attrs, "width")));
                rect.setRectHeight(number(get(attrs, "height")));
                // With only ry="4", both radii become 4; with neither, both are 0.
                rect.setCornerRadiusX(number(get(attrs, has(attrs, "rx") ? "rx" : "ry")));
                // An unset radius takes the other one, as in SVG.
                rect.setCornerRadiusY(number(get(attrs, has(attrs, "ry") ? "ry" : "rx")));
                element = rect;
                break;
            }
            case "circle": {
                SvgCircleElement circle = new SvgCircleElement();
                circle.setCenterX(number(get(attrs, "cx")));
                circle.setCenterY(number(get(attrs, "cy")));
                circle.setRadius(number(get(attrs, "r")));
                element = circle;
                break;
            }
            case "text":
            case "textArea": {
                SvgTextElement text = new SvgTextElement();
                text.setPosX(number(get(attrs, "x")));
                text.setPosY(number(get(attrs, "y")));
                text.setWidth(number(get(attrs, "width")));
                text.setHeightValue(number(get(attrs, "height")));
                // Font and layout attributes are set only when present, leaving the element's own
                // defaults otherwise, unlike the position and size above, which fall to 0.
                if (has(attrs, "font-size")) {
                    text.setFontSize(number(get(attrs, "font-size")));
                }
                if (has(attrs, "font-family")) {
                    text.setFontFamily(get(attrs, "font-family"));
                }
                if (has(attrs, "font-weight")) {
                    text.setFontWeight(get(attrs, "font-weight"));
                }
                if (has(attrs, "font-style")) {
                    text.setFontStyle(get(attrs, "font-style"));
                }
                if (has(attrs, "text-align")) {
                    text.setTextAlign(get(attrs, "text-align"));
                }
                if (has(attrs, "vertical-align")) {
                    text.setVerticalAlign(get(attrs, "vertical-align"));
                }
                if (has(attrs, "singleline")) {
                    // The "singleline" value is passed to setMultiline as given.
                    text.setMultiline(get(attrs, "singleline"));
                }
                if (has(attrs, "placeholder")) {
                    text.setPlaceholder(get(attrs, "placeholder"));
                }
                if (has(attrs, "options")) {
                    text.setOptions(get(attrs, "options"));
                }
                element = text;
                break;
            }
            case "image": {
                SvgImageElement image = new SvgImageElement();
                image.setX(number(get(attrs, "x")));
                image.setY(number(get(attrs, "y")));
                image.setWidth(number(get(attrs, "width")));
                image.setHeight(number(get(attrs, "height")));
                image.setHref(href(attrs));
                // Only the first rotate angle is read: "rotate(45.6 10 10)" gives 46 degrees; the
                // centre and any other transform are not applied.
                Matcher rotate = Pattern.compile("rotate\\(\\s*([-+0-9.]+)").matcher(
                        has(attrs, "transform") ? get(attrs, "transform") : "");
                if (rotate.find()) {
                    image.setRotation(Math.round(Float.parseFloat(rotate.group(1))));
                }
                element = image;
                break;
            }
            case "audio": {
                SvgAudioElement audio = new SvgAudioElement();
                audio.setHref(href(attrs));
                // The "type" attribute is taken as the audio's MIME type.
                audio.setMimeType(get(attrs, "type"));
                if (has(attrs, "audio-level")) {
                    audio.setAudioLevel(number(get(attrs, "audio-level")));
                }
                element = audio;
                break;
            }
            default:
                // Unknown tags return before applyCommon, so none of their attributes are kept.
                return null;
        }
        applyCommon(element, attrs);
        return element;
    }

    private String href(Map<String, String> attrs) {
        // xlink:href wins over href; when both are present, href is never read and so stays in
        // otherAttributes.
        return has(attrs, "xlink:href") ? get(attrs, "xlink:href") : get(attrs, "href");
    }

    /**
     * Id, style, colours, stroke and form-field attributes go to their setters; the attributes
     * not read into a field are kept in otherAttributes.
     */
    private void applyCommon(SvgElement2 element, Map<String, String> attrs) {
        // The id is always read, so setElementId may receive null.
        element.setElementId(get(attrs, "id"));
        if (has(attrs, "style")) {
            element.setStyleString(get(attrs, "style"));
        }
        if (has(attrs, "stroke")) {
            element.setStrokeColor(color(get(attrs, "stroke")));
        }
        if (has(attrs, "fill")) {
            element.setFillColor(color(get(attrs, "fill")));
        }
        if (has(attrs, "stroke-width")) {
            element.setStrokeWidth(number(get(attrs, "stroke-width")));
        }
        // stroke-opacity wins over opacity; 0.5 becomes round(127.5) = 128 on a 0 to 255 scale,
        // and with neither present the opacity is not set.
        String opacity = has(attrs, "stroke-opacity") ? get(attrs, "stroke-opacity") : get(attrs, "opacity");
        if (opacity != null) {
            element.setOpacity(Math.round(number(opacity) * 255));
        }
        // Any other cap value, or none, leaves the element's cap as it was.
        String cap = get(attrs, "stroke-linecap");
        if ("butt".equals(cap)) {
            element.setStrokeCap(Paint.Cap.BUTT);
        } else if ("square".equals(cap)) {
            element.setStrokeCap(Paint.Cap.SQUARE);
        } else if ("round".equals(cap)) {
            element.setStrokeCap(Paint.Cap.ROUND);
        }
        if (has(attrs, "fieldFlags")) {
            // The cast truncates: "3.9" gives 3.
            element.setFieldFlags((int) number(get(attrs, "fieldFlags")));
        }
        if (has(attrs, "fieldName")) {
            element.setFieldName(get(attrs, "fieldName"));
        }
        if (has(attrs, "fieldExportValue")) {
            element.setFieldExportValue(get(attrs, "fieldExportValue"));
        }
        if (has(attrs, "fromPDFForm")) {
            element.setFromPDFForm((int) number(get(attrs, "fromPDFForm")));
        }
        // What was read into the element's own fields stays out, so writing it back gives no
        // attribute twice.
        Map<String, String> other = new HashMap<>(attrs);
        // For a path with id, d, stroke and data-x, only data-x is left here; the removal works on
        // the copy, not on attrs.
        other.keySet().removeAll(used);
        element.setOtherAttributes(other);
    }

    private String get(Map<String, String> attrs, String name) {
        // The name counts as read even when the attribute is absent.
        used.add(name);
        return attrs.get(name);
    }

    private boolean has(Map<String, String> attrs, String name) {
        // has does not mark the name, so an attribute only checked and never fetched stays in
        // otherAttributes.
        return attrs.containsKey(name);
    }

    /**
     * "none" or an unreadable colour gives null (nothing drawn); otherwise "#rgb", "#rrggbb",
     * "rgb(r,g,b)" and colour names.
     */
    static Integer color(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        try {
            // Channels are truncated, not rounded: "rgb(255, 0, 10.7)" gives 255, 0, 10; fewer
            // than three numbers gives null, and a "%" is ignored, so "50%" counts as 50.
            if (value.startsWith("rgb(")) {
                Matcher m = NUMBER.matcher(value);
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    if (!m.find()) {
                        return null;
                    }
                    rgb[i] = (int) Float.parseFloat(m.group());
                }
                return Color.rgb(rgb[0], rgb[1], rgb[2]);
            }
            // Short hex is doubled per digit: "#f0a" becomes "#ff00aa".
            if (value.length() == 4 && value.startsWith("#")) {
                value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
                        + value.charAt(3) + value.charAt(3);
            }
            // Color.parseColor throws IllegalArgumentException on values it does not know, such as
            // "none", which the catch turns into null.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Takes the first number in the text: "12px" gives 12, "50%" gives 50, and "abc" or null gives
     * 0.
     */
    static float number(String value) {
        if (value == null) {
            return 0;
        }
        Matcher m = NUMBER.matcher(value);
        return m.find() ? Float.parseFloat(m.group()) : 0;
    }

    private static List<PathSegment> parsePoints(String points, boolean close) {
        List<PathSegment> segments = new ArrayList<>();
        if (points == null) {
            return segments;
        }
        // Numbers are pulled out whatever separates them: "1-2" reads as 1 and -2.
        Matcher m = NUMBER.matcher(points);
        List<Float> values = new ArrayList<>();
        while (m.find()) {
            values.add(Float.parseFloat(m.group()));
        }
        // Values are taken in x,y pairs, and an odd one left at the end is dropped: "0,0 10,0 10"
        // gives a move to (0,0) and a line to (10,0).
        for (int i = 0; i + 1 < values.size(); i += 2) {
            segments.add(i == 0 ? new MoveToSegment(values.get(i), values.get(i + 1))
                    : new LineToSegment(values.get(i), values.get(i + 1)));
        }
        // A polygon of a single point still gets its closing segment.
        if (close && !segments.isEmpty()) {
            segments.add(new ClosePathSegment());
        }
        return segments;
    }

    /**
     * Path data with M, L, H, V, C and Z, absolute or relative (lower case). Repeated coordinates
     * after a command repeat it, and after a move they are lines.
     */
    private static List<PathSegment> parsePathData(String d) {
        List<PathSegment> segments = new ArrayList<>();
        if (d == null) {
            return segments;
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = PATH_TOKEN.matcher(d);
        while (m.find()) {
            tokens.add(m.group());
        }
        // x,y is the current point; startX,startY is the start of the current subpath, which Z
        // returns to.
        float x = 0, y = 0, startX = 0, startY = 0;
        // Numbers before any command letter are read as a move.
        char command = 'M';
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            // Numbers with no letter before them reuse the last command, so "L 1 2 3 4" gives two
            // lines.
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    segments.add(new ClosePathSegment());
                    x = startX;
                    y = startY;
                    continue;
                }
            }
            boolean relative = Character.isLowerCase(command);
            // Relative commands add the current point: "m10 10 l5 0" gives a move to (10,10) and a
            // line to (15,10).
            float ox = relative ? x : 0, oy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    // An incomplete argument group ends parsing, keeping the segments built so
                    // far.
                    if (i + 1 >= tokens.size()) return segments;
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    startX = x;
                    startY = y;
                    segments.add(new MoveToSegment(x, y));
                    // Later pairs after a move are lines: "M0 0 10 0 10 10" gives a move and then
                    // lines to (10,0) and (10,10).
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    if (i + 1 >= tokens.size()) return segments;
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    segments.add(new LineToSegment(x, y));
                    break;
                case 'H':
                    if (i >= tokens.size()) return segments;
                    x = ox + Float.parseFloat(tokens.get(i++));
                    segments.add(new LineToSegment(x, y));
                    break;
                case 'V':
                    if (i >= tokens.size()) return segments;
                    y = oy + Float.parseFloat(tokens.get(i++));
                    segments.add(new LineToSegment(x, y));
                    break;
                case 'C':
                    // C needs six numbers, so index i+5 must exist.
                    if (i + 5 >= tokens.size()) return segments;
                    float x1 = ox + Float.parseFloat(tokens.get(i++));
                    float y1 = oy + Float.parseFloat(tokens.get(i++));
                    float x2 = ox + Float.parseFloat(tokens.get(i++));
                    float y2 = oy + Float.parseFloat(tokens.get(i++));
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    // The end point is passed first, then the two control points.
                    segments.add(new CurveToSegment(x, y, x1, y1, x2, y2));
                    break;
                // Also reached by numbers after a Z with no new command, since the command is
                // still Z; they are dropped one at a time.
                default:
                    // Unsupported command: skip its numbers.
                    i++;
            }
        }
        // Returns whatever segments were built, possibly none, without failing on incomplete data.
        return segments;
    }
}
