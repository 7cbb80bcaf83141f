package template;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import core.AppContext;

/**
 * Fills the ${name} placeholders of a text element's template from the open workflow's
 * variables (AppContext.getVariables). An element without text of its own takes the value of the
 * variable that refers to it (refer_to equal to its element id or unique id).
 */
public final class TemplateResolver {

    private TemplateResolver() {
    }

    private static List<Variable> variables() {
        List<Variable> variables = AppContext.getInstance().getVariables();
        return variables == null ? Collections.emptyList() : variables;
    }

    private static Variable referredBy(String elementId, String uniqueId) {
        for (Variable variable : variables()) {
            String referTo = variable.getRefer_to();
            if (!TextUtils.isEmpty(referTo) && (referTo.equals(elementId) || referTo.equals(uniqueId))) {
                return variable;
            }
        }
        return null;
    }

    private static boolean isEmptyText(String text) {
        return TextUtils.isEmpty(text) || "null".equals(text);
    }

    /** True when a resolved variable with a value refers to the element. */
    public static boolean hasValue(String elementId, String uniqueId) {
        Variable variable = referredBy(elementId, uniqueId);
        return variable != null && variable.getResolved() && !TextUtils.isEmpty(variable.getString_value());
    }

    /** The element's text with every resolved variable filled in. */
    public static String resolve(String elementId, String text, String uniqueId) {
        String template = text;
        if (isEmptyText(template)) {
            Variable variable = referredBy(elementId, uniqueId);
            template = variable != null ? variable.getString_value() : "";
        }
        return substitute(template, null);
    }

    /**
     * One entry: the text to show (the element's text, else the value of the variable that refers
     * to it, else the placeholder) with resolved variables filled in, mapped to the variables whose
     * ${name} is still in it.
     */
    public static Map<String, List<Variable>> resolve(String elementId, String placeholder, String uniqueId, String text) {
        String template = text;
        if (isEmptyText(template)) {
            template = hasValue(elementId, uniqueId) ? referredBy(elementId, uniqueId).getString_value() : placeholder;
        }
        Map<String, List<Variable>> result = new LinkedHashMap<>();
        if (template != null) {
            List<Variable> unresolved = new ArrayList<>();
            result.put(substitute(template, unresolved), unresolved);
        }
        return result;
    }

    private static String substitute(String template, List<Variable> unresolved) {
        if (template == null) {
            return "";
        }
        String result = template;
        for (Variable variable : variables()) {
            String token = "${" + variable.getName() + "}";
            if (!result.contains(token)) {
                continue;
            }
            if (variable.getResolved() && variable.getString_value() != null) {
                result = result.replace(token, variable.getString_value());
            } else if (unresolved != null) {
                unresolved.add(variable);
            }
        }
        return result;
    }
}
