/*
 * Converts between a List<String> entity property and a JSON array stored as text, with null
 * mapping to null in both directions. An empty list becomes "[]" and reads back as an empty list,
 * not null.
 */
package com.fenvotor.saltim.db;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores a list of strings (jids, capabilities, circle members) in one TEXT column as a JSON array.
 */
public class StringListConverter implements PropertyConverter<List<String>, String> {

    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(databaseValue);
            List<String> values = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // A JSON null element becomes a null entry in the list.
                values.add(array.isNull(i) ? null : array.getString(i));
            }
            return values;
        } catch (JSONException e) {
            // Text that is not a JSON array fails with an unchecked exception carrying the stored
            // text.
            throw new IllegalStateException("Not a JSON array of strings: " + databaseValue, e);
        }
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        // For example, ["a", "b"] is stored as ["a","b"].
        return entityProperty == null ? null : new JSONArray(entityProperty).toString();
    }
}
