package jp.obnotia.vamp;

/**
 * Why a load or show failed, as the listener hears it.
 */
public enum VAMPError {
    NOT_SUPPORTED_OS_VERSION,
    SERVER_ERROR,
    NO_ADSTOCK,
    NO_ADNETWORK,
    NEED_CONNECTION,
    MEDIATION_TIMEOUT,
    USER_CANCEL,
    INVALID_PARAMETER,
    NOT_LOADED_AD,
    ADNETWORK_ERROR,
    SETTING_ERROR,
    FREQUENCY_CAPPED,
    UNKNOWN,
}
