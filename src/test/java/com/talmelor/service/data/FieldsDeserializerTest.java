/*
 * Parses an input-list JSON with a Gson that uses FieldsDeserializer for FieldChangeListener, and
 * checks each field's class by its "type". "TextInput" gives a TextFieldModel with key, value and
 * options, "Dropdown" a DropdownFieldModel and "MoxoUser" a UserFieldModel. An unlisted type and a
 * missing type both give an UnknownFormField that still carries its key.
 */
package com.talmelor.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.field.DropdownFieldModel;
import app.field.FieldChangeListener;
import app.field.TextFieldModel;
import app.field.UnknownFormField;
import app.field.UserFieldModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import model.InputListResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The integration's input list is read into one field class per JSON "type", as its client registers it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FieldsDeserializerTest {

    @Test
    public void eachInputTypeBecomesItsFieldClassAndUnknownTypesStillParse() {
        // Gson applies the adapter wherever the parsed model declares a FieldChangeListener, so
        // each "field" object goes through it.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FieldChangeListener.class, new FieldsDeserializer())
                .create();
        // Five entries: three known types, "Signature" which no class takes, and one with no
        // "type" at all; the first also has a nested options object.
        String json = "{\"status\":\"ok\",\"inputs\":["
                + "{\"field\":{\"key\":\"name\",\"type\":\"TextInput\",\"value\":\"Asha\","
                + "\"options\":{\"max_length\":40}}},"
                + "{\"field\":{\"key\":\"country\",\"type\":\"Dropdown\"}},"
                + "{\"field\":{\"key\":\"agent\",\"type\":\"MoxoUser\"}},"
                + "{\"field\":{\"key\":\"x\",\"type\":\"Signature\"}},"
                + "{\"field\":{\"key\":\"y\"}}]}";

        InputListResponse response = gson.fromJson(json, InputListResponse.class);

        // None of the five is dropped, not even the untyped one.
        assertEquals(5, response.getInputs().size());
        TextFieldModel text = (TextFieldModel) response.getInputs().get(0).getField();
        assertEquals("name", text.getKey());
        assertEquals("Asha", text.getValue());
        // The nested options object is read too, giving the number 40.
        assertEquals(40, text.getOptions().getMaxLength());
        assertTrue(response.getInputs().get(1).getField() instanceof DropdownFieldModel);
        assertTrue(response.getInputs().get(2).getField() instanceof UserFieldModel);
        assertTrue(response.getInputs().get(3).getField() instanceof UnknownFormField);
        // The untyped entry keeps its key "y" although its class cannot be chosen from a type.
        assertTrue(response.getInputs().get(4).getField() instanceof UnknownFormField);
        assertEquals("y", response.getInputs().get(4).getField().getKey());
    }
}
