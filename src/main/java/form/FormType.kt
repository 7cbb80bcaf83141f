package form

/**
 * How a form screen opens a form: preview of a form or of a template, a submitted response, or
 * filling it in.
 */
enum class FormType {
    FORM_PREVIEW,
    TEMPLATE_PREVIEW,
    RESPONSE,
    FORM_FILLING
}
