/*
 * Shared constant strings and numbers for the app: setting key names, endpoint paths and query
 * templates that go after the base address in API_ALYAQEEN, the JSON field names read from
 * responses, and ids and names for six prayers. Every value is a compile-time constant, including
 * BACKGROUND_IMAGE, which joins two of them. A request URL is built by filling any format
 * placeholders in a path and then joining it to API_ALYAQEEN. VideoPlayerActivity does this with
 * VIDEO_ITEM plus a video id.
 */
package com.syberia.alyaqeen.alyaqeen.utils;

/**
 * In this class all structural information is defined.
 */

public class ApiYaqeen {

    // Setting File info
    public static final String SETTING_NAME                 = "AlYaqeen";
    /**
     * These SETTING_ strings are lookup key names, not stored values. Changing one means a lookup
     * with the new string no longer matches anything stored under the old one.
     */
    public static final String SETTING_CITY_NAME            = "CITY_NAME";
    public static final String SETTING_CITY_ID              = "CITY_ID";
    public static final String SETTING_NOTIFICATION_STATE   = "NOTIFICATION_STATE";
    public static final String SETTING_NOTIFY_PRAYER        = "PRAYER_NOTIFICATION";
    public static final String SETTING_CURRENT_DAY          = "CURRENT_DAY";

    // General info
    public static final double DEFAULT_LAT  = 0;
    public static final double DEFAULT_LON  = 0;
    public static final String NAME         = "Al Yaqeen";
    public static final String NEW_INSTALL  = "NEW_INSTALL";
    public static final String QIBLA_LAT    = "QIBLA_LATITUDE";
    public static final String QIBLA_LON    = "QIBLA_LONGITUDE";
    public static final String QIBLA_LAST_BEARING   = "QIBLA_LAST_BEARING";

    // Global API Yaqeen Url links
    public static final String API_ALYAQEEN  = "https://content-site.example/";
    /**
     * AGENDA and ACTIVITIES hold the identical path and query, so either one requests the same
     * menu listing.
     */
    public static final String AGENDA        = "api_agenda.php?type=menu";
    public static final String ACTIVITIES    = "api_agenda.php?type=menu";
    public static final String UPDATES       = "api_updates.php";
    public static final String LIVE_STREAM   = "api_livestream.php?action=fetchLivestreamStatus";

    /**
     * DONATION_POST_LINK and DAWAH_POST_LINK are complete addresses rather than paths, so they are
     * used without the API_ALYAQEEN prefix.
     */
    public static final String DONATION_POST_LINK = "https://content-site.example/post-dragers";
    public static final String DAWAH_POST_LINK    = "https://content-site.example/pages/partials/dawah/payment-mobile.php";
    /**
     * CITY_NAMES is relative like the api_ paths and goes after API_ALYAQEEN.
     */
    public static final String CITY_NAMES         = "wp-json/api/v1/gebedstijden/steden";

    // API yaqeen Names
    public static final String Q_A        = "Vraag_en_Antwoord";
    public static final String QA         = "Vraag en Antwoord";
    public static final String AUDIO      = "Audio";
    public static final String NEWS       = "Nieuws";
    public static final String VIDEO      = "Video";
    public static final String LIBRARY    = "Bibliotheek";
    public static final String ACTIVITY   = "Activiteiten";
    public static final String ACTIVITEIT = "Activiteit";

    // API yaqeen specific
    public static final String AUDIO_LIST   = "api_media.php?type=audio&source=menu&offset=%d";
    public static final String AUDIO_ITEM   = "api_media.php?type=audio&source=detail&id=";

    public static final String VIDEO_LIST   = "api_media.php?type=video&source=menu&offset=%d";
    public static final String VIDEO_ITEM   = "api_media.php?type=video&source=detail&id=";

    public static final String QA_LIST      = "api_qa.php?type=menu&offset=%d";
    public static final String QA_ITEM      = "api_qa.php?type=detail&id=";

    public static final String NEWS_LIST    = "api_nieuws.php?type=menu&offset=%d";
    public static final String NEWS_ITEM    = "api_nieuws.php?type=detail&id=";

    public static final String LIBRARY_LIST = "api_bibliotheek.php?type=menu&offset=%d";
    public static final String LIBRARY_ITEM = "api_bibliotheek.php?type=detail&id=";

    /**
     * Activity details use the same script as AGENDA with type=detail, and the id is appended the
     * same way as for the other *_ITEM paths.
     */
    public static final String ACTIVITY_ITEM = "api_agenda.php?type=detail&id=";

    /**
     * Arguments go in the order month, year, city: two integers then a string. Passing a String
     * where %d stands makes String.format throw IllegalFormatConversionException.
     */
    public static final String PRAYER_TIME  = "api_prayer.php?action=getCityTimes&month=%d&year=%d&city=%s";
    public static final String HOME_BACKGROUND = "api_media.php?type=imagebackground";

    public static final String OTHERS_CONTACT       = "api_contact.php";

    /**
     * These five keys correspond to the JsonYaqeen fields title, id, link, contentType and
     * contentTypeTitle.
     */
    public static final String TOPIC_TITLE              = "title";
    public static final String TOPIC_ID                 = "id";
    public static final String TOPIC_LINK               = "link";
    public static final String TOPIC_CONTENT_TYPE       = "content_type";
    public static final String TOPIC_CONTENT_TYPE_TITLE = "content_type_title";

    
    //Updates API
    public static final String IMAGE_URL     = "imageurl";
    public static final String IMAGE_VERSION = "version";  
    public static final String IMAGE_NAME    = "imagename";
    

    /**
     * The value ends in "images/" with a trailing slash, so an image file name can be appended
     * directly.
     */
    public static final String BACKGROUND_IMAGE = API_ALYAQEEN + "images/";

    // Prayer Times
    public static final String PRAYER_CITY          = "city";
    public static final String PRAYER_CITY_NAME     = "city_name";
    public static final String PRAYER_MONTH         = "month";
    public static final String PRAYER_DAY           = "day";
    public static final String PRAYER_YEAR          = "year";
    public static final String PRAYER_FAJR          = "fadjr";
    public static final String PRAYER_SHOROEQ       = "shoeroeq";
    public static final String PRAYER_DHOR          = "dhoehr";
    public static final String PRAYER_ASR           = "asr";
    public static final String PRAYER_MAGHREB       = "maghrib";
    public static final String PRAYER_ISHAA         = "ishaa";

    // names for Readings
    public static final String READINGS_ID        = "id";
    public static final String READINGS_TITLE     = "titel";
    public static final String READINGS_CONTENT   = "inhoud";

    // names for video
    public static final String VIDEO_ID          = "id";
    public static final String VIDEO_TITLE       = "titel";
    public static final String VIDEO_THUMB       = "thumbnail";

    // names for audio
    public static final String AUDIO_ID         = "id";
    public static final String AUDIO_TITLE      = "title";
    public static final String AUDIO_DURATION   = "duration";
    public static final String AUDIO_SPEAKER    = "speaker";
    public static final String AUDIO_FILE       = "audioFile";

    // names for activity list
    public static final String ACTIVITY_ID    = "id";
    public static final String ACTIVITY_TITLE = "titel";
    public static final String ACTIVITY_DATE  = "datum";
    public static final String ACTIVITY_DISPLAY = "toontijd";
    public static final String ACTIVITY_LOCATION = "plaats";

    // names for activity details
    public static final String ACTIVITY_ITEM_TITLE   = "titel";
    public static final String ACTIVITY_ITEM_TIME    = "toontijd";
    public static final String ACTIVITY_ITEM_DATE    = "datum";
    public static final String ACTIVITY_ITEM_LOCATION = "plaats";
    public static final String ACTIVITY_ITEM_ORGANATION = "organisatie";
    public static final String ACTIVITY_ITEM_ADDRESS = "adres";
    public static final String ACTIVITY_ITEM_SPEAKERS = "sprekers";
    public static final String ACTIVITY_ITEM_AUDIENCE = "doelgroep";
    public static final String ACTIVITY_ITEM_FLYER    = "flyer";

    // names for Live stream info
    public static final String LIVE_STREAM_STATUS  = "status";
    public static final String LIVE_STREAM_URL     = "url";


    // Judical and real donation api
    public static final String OTHERS_WHO          = "watdoenwij";
    public static final String OTHERS_DONATION     = "doneren";
    public static final String OTHERS_DAWAH_MEMBER = "drager";
    public static final String OTHERS_PHONE_NR     = "telefoonnummer";
    public static final String OTHERS_PHONE        = "telefoontijden";
    public static final String OTHERS_EMAIL_TXT    = "emailtext";
    public static final String OTHERS_ADDRESS      = "adres";

    // notification ids
    public static final int FADJR_NOTIFY_ID      = 1;
    public static final int SHOROEQ_NOTIFY_ID    = 2;
    public static final int DHOR_NOTIFY_ID       = 3;
    public static final int ASR_NOTIFY_ID        = 4;
    public static final int MAGHREB_NOTIFY_ID    = 5;
    public static final int ISHAA_NOTIFY_ID      = 6;


    /**
     * The names follow the same order as the notification ids above, from FADJR with 1 to ISHAA
     * with 6.
     */
    public static final String FADJR      = "Fadjr";
    public static final String SHOROEQ    = "Shroeroeq";
    public static final String DHOR       = "Dhor";
    public static final String ASR        = "Asr";
    public static final String MAGHREB    = "Maghreb";
    public static final String ISHAA      = "Ishaa";

    public static final String OTHERS_ABOUT_US_INTRO = "intro";
}
