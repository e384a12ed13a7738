/*
 * Holds a fixed catalog of country codes and display names, with lookups by position or by code,
 * short display labels, and flag images built from a code. The packed DATA string is split into
 * two parallel arrays on first use; every public lookup except shortOf and flag calls load first,
 * so callers need no setup step. Index i means the same country in both arrays, so count, code and
 * name can be used together to walk the catalog in its packed order. flag turns a two-letter code
 * into a key and passes it to Emoji.byCode.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** All countries (ISO 3166 codes), packed as one string.
 *  Format: CODE|Name;CODE|Name;... */
public class Countries {
    private static final String DATA =
        "AF|Afghanistan;AL|Albania;DZ|Algeria;AS|American Samoa;AD|Andorra;AO|Angola;AI|Anguilla;AQ|Antarctica;AG|Antigua and Barbuda;" +
        "AR|Argentina;AM|Armenia;AW|Aruba;AU|Australia;AT|Austria;AZ|Azerbaijan;BS|Bahamas;BH|Bahrain;BD|Bangladesh;" +
        "BB|Barbados;BY|Belarus;BE|Belgium;BZ|Belize;BJ|Benin;BM|Bermuda;BT|Bhutan;BO|Bolivia;BQ|Bonaire;" +
        "BA|Bosnia and Herzegovina;BW|Botswana;BV|Bouvet Island;BR|Brazil;IO|British Indian Ocean Territory;BN|Brunei;BG|Bulgaria;" +
        "BF|Burkina Faso;BI|Burundi;CV|Cabo Verde;KH|Cambodia;CM|Cameroon;CA|Canada;KY|Cayman Islands;CF|Central African Republic;" +
        "TD|Chad;CL|Chile;CN|China;CX|Christmas Island;CC|Cocos (Keeling) Islands;CO|Colombia;KM|Comoros;CG|Congo;" +
        "CK|Cook Islands;CR|Costa Rica;HR|Croatia;CU|Cuba;CW|Curaçao;CY|Cyprus;CZ|Czechia;" +
        "CI|Côte d'Ivoire;CD|DR Congo;DK|Denmark;DJ|Djibouti;DM|Dominica;DO|Dominican Republic;" +
        "EC|Ecuador;EG|Egypt;SV|El Salvador;GQ|Equatorial Guinea;ER|Eritrea;EE|Estonia;SZ|Eswatini;ET|Ethiopia;" +
        "FK|Falkland Islands (Malvinas);FO|Faroe Islands;FJ|Fiji;FI|Finland;FR|France;GF|French Guiana;PF|French Polynesia;" +
        "TF|French Southern Territories;GA|Gabon;GM|Gambia;GE|Georgia;DE|Germany;GH|Ghana;GI|Gibraltar;" +
        "GR|Greece;GL|Greenland;GD|Grenada;GP|Guadeloupe;GU|Guam;GT|Guatemala;GG|Guernsey;" +
        "GN|Guinea;GW|Guinea-Bissau;GY|Guyana;HT|Haiti;HM|Heard Island and McDonald Islands;VA|Holy See (Vatican City State);" +
        "HN|Honduras;HK|Hong Kong;HU|Hungary;IS|Iceland;IN|India;ID|Indonesia;IR|Iran;" +
        "IQ|Iraq;IE|Ireland;IM|Isle of Man;IL|Israel;IT|Italy;JM|Jamaica;JP|Japan;" +
        "JE|Jersey;JO|Jordan;KZ|Kazakhstan;KE|Kenya;KI|Kiribati;KW|Kuwait;KG|Kyrgyzstan;" +
        "LA|Laos;LV|Latvia;LB|Lebanon;LS|Lesotho;LR|Liberia;LY|Libya;LI|Liechtenstein;" +
        "LT|Lithuania;LU|Luxembourg;MO|Macao;MG|Madagascar;MW|Malawi;MY|Malaysia;MV|Maldives;" +
        "ML|Mali;MT|Malta;MH|Marshall Islands;MQ|Martinique;MR|Mauritania;MU|Mauritius;YT|Mayotte;" +
        "MX|Mexico;FM|Micronesia;MD|Moldova;MC|Monaco;MN|Mongolia;ME|Montenegro;" +
        "MS|Montserrat;MA|Morocco;MZ|Mozambique;MM|Myanmar;NA|Namibia;NR|Nauru;NP|Nepal;" +
        "NL|Netherlands;NC|New Caledonia;NZ|New Zealand;NI|Nicaragua;NE|Niger;NG|Nigeria;" +
        "NU|Niue;NF|Norfolk Island;KP|North Korea;MK|North Macedonia;MP|Northern Mariana Islands;" +
        "NO|Norway;OM|Oman;PK|Pakistan;PW|Palau;PS|Palestine;PA|Panama;" +
        "PG|Papua New Guinea;PY|Paraguay;PE|Peru;PH|Philippines;PN|Pitcairn;PL|Poland;PT|Portugal;" +
        "PR|Puerto Rico;QA|Qatar;" +
        "RO|Romania;RU|Russia;RW|Rwanda;RE|Réunion;BL|Saint Barthélemy;SH|Saint Helena;" +
        "KN|Saint Kitts and Nevis;LC|Saint Lucia;MF|Saint Martin (French part);PM|Saint Pierre and Miquelon;VC|Saint Vincent and the Grenadines;" +
        "WS|Samoa;SM|San Marino;ST|Sao Tome and Principe;SA|Saudi Arabia;SN|Senegal;RS|Serbia;" +
        "SC|Seychelles;SL|Sierra Leone;SG|Singapore;SX|Sint Maarten (Dutch part);SK|Slovakia;SI|Slovenia;" +
        "SB|Solomon Islands;SO|Somalia;ZA|South Africa;GS|South Georgia and the South Sandwich Islands;KR|South Korea;" +
        "SS|South Sudan;ES|Spain;LK|Sri Lanka;SD|Sudan;SR|Suriname;SJ|Svalbard and Jan Mayen;" +
        "SE|Sweden;CH|Switzerland;SY|Syria;TW|Taiwan;TJ|Tajikistan;TZ|Tanzania;" +
        "TH|Thailand;TL|Timor-Leste;TG|Togo;TK|Tokelau;TO|Tonga;TT|Trinidad and Tobago;" +
        "TN|Tunisia;TM|Turkmenistan;TC|Turks and Caicos Islands;TV|Tuvalu;TR|Türkiye;UG|Uganda;" +
        "UA|Ukraine;AE|United Arab Emirates;GB|United Kingdom;US|United States;UM|United States Minor Outlying Islands;" +
        "UY|Uruguay;UZ|Uzbekistan;VU|Vanuatu;VE|Venezuela;VN|Vietnam;VG|Virgin Islands;VI|Virgin Islands;" +
        "WF|Wallis and Futuna;EH|Western Sahara;YE|Yemen;ZM|Zambia;ZW|Zimbabwe;AX|Åland Islands";

    /**
     * Parallel to names: codes[i] and names[i] come from the same entry, and a non-null codes
     * marks the catalog as loaded.
     */
    private static String[] codes;
    /**
     * Names need not be unique: VG and VI both map to "Virgin Islands" and differ only by code.
     */
    private static String[] names;

    private static void load() {
        // Splits only once; later calls return at once because codes stays non-null after the
        // first fill.
        if (codes != null) return;
        // The packed string has no trailing ';', so the split yields no empty last entry.
        String[] items = DATA.split(";");
        codes = new String[items.length];
        names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Every entry must contain '|'; without it p is -1 and substring throws.
            int p = items[i].indexOf('|');
            codes[i] = items[i].substring(0, p);
            names[i] = items[i].substring(p + 1);
        }
    }

    /**
     * Indexes run from 0 to count()-1; code(i) and name(i) throw for anything outside that range.
     */
    public static int count() { load(); return codes.length; }
    public static String code(int i) { load(); return codes[i]; }
    public static String name(int i) { load(); return names[i]; }

    /**
     * Linear scan over all entries, matching the exact case of the stored code, so "us" finds
     * nothing.
     */
    public static String nameOf(String code) {
        load();
        for (int i = 0; i < codes.length; i++)
            if (codes[i].equals(code)) return names[i];
        // Returns "" both for an unknown code and for null, since equals(null) is false on every
        // stored code.
        return "";
    }

    /** Short label: "USA" / "UK" for US / GB, the ISO code for everyone else. */
    public static String shortOf(String code) {
        if ("US".equals(code)) return "USA";
        if ("GB".equals(code)) return "UK";
        // Any other code is returned unchanged, even one not in the catalog; null becomes "".
        return code == null ? "" : code;
    }

    /** Flag emoji region for an ISO code (regional indicator pair). Returns null for junk. */
    public static TextureRegion flag(String code) {
        if (code == null || code.length() != 2) return null;
        // Shifts each letter from 'A' up to the first regional indicator, so "US" gives 'U' 0x55
        // -> 0x14 + 0x1F1E6 = 0x1F1FA and 'S' -> 0x1F1F8.
        int a = Character.toUpperCase(code.charAt(0)) - 0x41 + 0x1F1E6;
        int b = Character.toUpperCase(code.charAt(1)) - 0x41 + 0x1F1E6;
        // Only letters A to Z land in the range 0x1F1E6..0x1F1FF, so digits or punctuation return
        // null here; lowercase input was already uppercased.
        if (a < 0x1F1E6 || a > 0x1F1FF || b < 0x1F1E6 || b > 0x1F1FF) return null;
        // Builds a lowercase hex key with a dash, e.g. "US" -> "1f1fa-1f1f8"; the result depends
        // on what Emoji has for that key.
        return Emoji.byCode(Integer.toHexString(a) + "-" + Integer.toHexString(b));
    }
}
