package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.BuildConfig;

/**
 * App-wide constants: the shared preferences file names and the country groups behind the
 * "ALL_BUT_..." region tags.
 */
public class Constants {

    /**
     * Put in front of every preferences file name. Older builds had a null prefix here, which is
     * why PowFolio clears the legacy "null..." files.
     */
    private static final String SHARED_PREFERENCES_PREFIX = BuildConfig.APPLICATION_ID + ".";

    /**
     * Country codes as Locale.getCountry() gives them (ISO 3166 alpha-2, upper case), the form
     * User.getAllRegionsForCurrentUser compares with.
     */
    public static final String[] REGION_RU_UA = {"RU", "UA"};

    public static final String[] REGION_US_CA = {"US", "CA"};

    public static final String[] REGION_US_CA_GB = {"US", "CA", "GB"};

    public static final String[] REGION_US_CA_MX_AU_GB_NZ = {"US", "CA", "MX", "AU", "GB", "NZ"};

    /**
     * English-speaking countries, Europe (without RU, UA and BY) and Latin America.
     */
    public static final String[] REGION_EN_EUROPE_LATINAMERICA = {
            // English-speaking
            "US", "CA", "GB", "IE", "AU", "NZ",
            // Europe
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "CH", "AD", "MC", "SM", "VA", "AL", "BA", "ME", "MK", "RS", "MD",
            // Latin America
            "MX", "GT", "HN", "SV", "NI", "CR", "PA", "CU", "DO", "PR", "HT",
            "AR", "BO", "BR", "CL", "CO", "EC", "PY", "PE", "UY", "VE"
    };

    /**
     * Returns the preferences file name for the given base name, e.g. "GraphiteOpenIssues".
     */
    public static String getSharedPreferences(String base) {
        return SHARED_PREFERENCES_PREFIX + base;
    }
}
