package com.drabeza.powfolio.utils;

import android.content.Context;

import com.drabeza.powfolio.models.parse.Credit;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for showing an issue's credits grouped by type.
 */
public class CreditUtils {

    /**
     * The distinct credit types, in the order they first appear; empty types are left out. Types
     * differing only in case count as one, as Issue.getCreditForType matches them ignoring case.
     */
    public static List<String> getCreditTypes(List<Credit> credits) {
        List<String> types = new ArrayList<>();
        for (Credit credit : credits) {
            String type = credit.getCreditType();
            if (!StringUtil.isNullOrEmpty(type) && !containsIgnoreCase(types, type)) {
                types.add(type);
            }
        }
        return types;
    }

    private static boolean containsIgnoreCase(List<String> types, String type) {
        for (String existing : types) {
            if (existing.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Label for a credit type, e.g. "writer" gives "Writer", capitalised in the context's locale.
     */
    public static String getCreditLabelForType(String type, Context context) {
        if (StringUtil.isNullOrEmpty(type)) {
            return "";
        }
        return type.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale)
                + type.substring(1);
    }

    /**
     * The credited persons' names joined by ", "; credits without a person are skipped.
     */
    public static String getListOfCreditsToString(List<Credit> credits) {
        StringBuilder names = new StringBuilder();
        for (Credit credit : credits) {
            if (null == credit.getCreditPerson()) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(credit.getCreditPerson().getPersonName());
        }
        return names.toString();
    }
}
