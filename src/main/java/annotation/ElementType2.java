package annotation;

/**
 * The kinds of element that the annotation editor draws and the tools that make them.
 */
public enum ElementType2 {
    None,
    Select,
    Text,
    Rect,
    Ellipse,
    Line,
    ArrowLine,
    Points,
    Highlight,
    Eraser,
    Image,
    Signature,
    Sign,
    AudioBubble,
    VoiceTag,
    LaserPointer,
    UserPointer
}
