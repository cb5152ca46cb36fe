package com.dalretec.msso.smc;

/**
 * Base class for managing possible commands inbound to 
 * the SMC.  
 * 
 * Commands consist of a principle command and its commandValue
 * as well as parameters.
 * 
 * Example: msso-smc-admin=enable&msso-smc-ssg-resp=http://...
 * 
 * principle command:   msso-smc-admin
 * commandValue:        enable
 * parameter:           msso-smc-ssg-resp   
 * parameter value:     http://... 
 * 
 *
 */
public class CommandConfig {

	// common parameters
    public final static String MSSO_SMC_CMD_RESPONSE = "msso-smc-ssg-resp";
    /**
     * Parameter names are query keys in an inbound command, as in the example above. Handlers look
     * them up in the instructions map by these exact strings.
     */
    public final static String MSSO_SMC_CMD_CONTAINERID = "msso-smc-knox-id";
    
    public final static String MSSO_SMC_CMD = "msso-smc-cmd";
    public final static String MSSO_SMC_CMD_CREATED = "msso-smc-cmd-created";
    
    public final static String MSSO_DEVICE_ID = "msso-deviceid";
    public final static String MSSO_IMEI = "msso-imei";
    public final static String MSSO_ANDROID_ID = "msso-androidid";  
    public final static String MSSO_SMC_DEVICE_ID = "msso-smc-deviceid";
    public final static String MSSO_SMC_API_VERSION = "msso-smc-api-version";
    public final static String MSSO_SMC_TIMEOUT = "msso-smc-timeout";

    /**
     * Command values are compared with equals, so they are case-sensitive and must match the
     * inbound text exactly.
     */
    public final static String CREATE = "create";
    public final static String DISABLE = "disable";
    public final static String ENABLE = "enable";
    public final static String LIST = "list";
    public final static String POST = "post";
    public final static String REMOVE = "remove";
    public final static String REQUEST = "request";
    public final static String SCAN = "scan";
    public final static String SCAN_PACKAGES = "scanPkgs";
    public final static String SCAN_BASELINE_DBASE = "scanBaselineDbase";
    public final static String STATUS = "status";
    /**
     * These two are parameter keys, not command values. They appear in MSSO_SMC_CMDS_AUDIT_PARAMS.
     */
    public final static String AUDIT_BEGIN = "msso-smc-auditlog-begin";
    public final static String AUDIT_FILTER = "msso-smc-auditlog-filter";

    public final static String ISL_BASELINE = "baseline";
    /**
     * ISL_SCAN and SCAN are both "scan". They are told apart only by the principal command that
     * carries them.
     */
    public final static String ISL_SCAN = "scan";
    
    public final static String ISL_PLATFORM_PACKAGES = "platform_pkgs";
    
    public final static String UNKNOWN = "<unknown>";
    public final static String NEVER = "<never>";

    public final static String KNOX_CONTAINER_PREFIX = "-knox-";
    
    /*
     * Commands supported
     */

    // ---- Enable and disable SMC as device admin
    
    public final static String[] MSSO_SMC_CMDS_ADMIN = new String[]{"msso-smc-admin"};
    /**
     * The order is a contract: AdminCmdHandler treats index 0 as enable and index 1 as disable.
     * The handler keeps a reference to these arrays, not a copy, so writing an element changes
     * what it reads.
     */
    public final static String[] MSSO_SMC_CMDS_ADMIN_VALUES = new String[]{ENABLE, DISABLE};
    /**
     * Every PARAMS array starts with MSSO_SMC_CMD_RESPONSE. AdminCmdHandler reads parameters[0] as
     * the response URL, so added parameters belong after it.
     */
    public final static String[] MSSO_SMC_CMDS_ADMIN_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Provide SMC key attestation nonce
    
    public final static String[] MSSO_SMC_CMDS_ATTEST = new String[]{"msso-smc-att-nonce"};
    /**
     * An empty VALUES array declares no fixed set of command values for that command.
     */
    public final static String[] MSSO_SMC_CMDS_ATTEST_VALUES = new String[]{};
    public final static String[] MSSO_SMC_CMDS_ATTEST_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};
    
    // ---- Enable / disable and post audit logging
    
    public final static String[] MSSO_SMC_CMDS_AUDIT = new String[]{"msso-smc-auditlog"};
    public final static String[] MSSO_SMC_CMDS_AUDIT_VALUES = new String[]{ENABLE, DISABLE,POST};
    public final static String[] MSSO_SMC_CMDS_AUDIT_PARAMS = new String[]{
                            MSSO_SMC_CMD_RESPONSE, AUDIT_BEGIN, AUDIT_FILTER};

    // ---- Enterprise License 
    
    public final static String[] MSSO_SMC_CMDS_ENT_LICENSE = new String[]{"msso-smc-ent-lic"};
    public final static String[] MSSO_SMC_CMDS_ENT_LICENSE_VALUES = new String[]{}; 
    public final static String[] MSSO_SMC_CMDS_ENT_LICENSE_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Scan and baseline the ISL
    
    public final static String[] MSSO_SMC_CMDS_ISL = new String[]{"msso-smc-isl-scan"};
    public final static String[] MSSO_SMC_CMDS_ISL_VALUES = new String[]{ISL_BASELINE,ISL_SCAN};
    public final static String[] MSSO_SMC_CMDS_ISL_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Apply Knox license
    
    public final static String[] MSSO_SMC_CMDS_KNOX_LICENSE = new String[]{"msso-smc-knox-lic"};
    public final static String[] MSSO_SMC_CMDS_KNOX_LICENSE_VALUES = new String[]{};
    public final static String[] MSSO_SMC_CMDS_KNOX_LICENSE_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Create, remove, and status a Knox container
    
    public final static String[] MSSO_SMC_CMDS_KNOX = new String[]{"msso-smc-knox"};
    public final static String[] MSSO_SMC_CMDS_KNOX_VALUES = new String[]{CREATE, REMOVE, STATUS};
    public final static String[] MSSO_SMC_CMDS_KNOX_PARAMS = new String[]{
                            MSSO_SMC_CMD_RESPONSE, MSSO_SMC_CMD_CONTAINERID};

    // ---- Get Knox status
    
    public final static String[] MSSO_SMC_CMDS_KNOX_STATUS = new String[]{"msso-smc-knox-status"};
    public final static String[] MSSO_SMC_CMDS_KNOX_STATUS_VALUES = new String[]{REQUEST};
    public final static String[] MSSO_SMC_CMDS_KNOX_STATUS_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Install and remove app into Knox container
    
    public final static String[] MSSO_SMC_CMDS_KNOX_APP = new String[]{
                            "msso-smc-knox-app-inst","msso-smc-knox-app-rem"};
    /**
     * Two principal commands share one values list and one parameter list here. A handler reading
     * commands[0] sees only the install command.
     */
    public final static String[] MSSO_SMC_CMDS_KNOX_APP_VALUES = new String[]{};
    public final static String[] MSSO_SMC_CMDS_KNOX_APP_PARAMS = new String[]{
                            MSSO_SMC_CMD_RESPONSE, MSSO_SMC_CMD_CONTAINERID};

    // ---- List, scan installed packages, and scan/baseline package database
    
    public final static String[] MSSO_SMC_CMDS_PKGINT = new String[]{
                            "msso-smc-pkgint"};
    public final static String[] MSSO_SMC_CMDS_PKGINT_VALUES = new String[]{
                            LIST,SCAN,SCAN_PACKAGES,SCAN_BASELINE_DBASE};
    /**
     * Parameters after the response URL are specific to this command, and handlers that index them
     * rely on this order.
     */
    public final static String[] MSSO_SMC_CMDS_PKGINT_PARAMS = new String[]{
                            MSSO_SMC_CMD_RESPONSE,
                            "msso-smc-pkgint-pkgs","msso-smc-pkgint-salt",
                            "msso-smc-pkgint-alg"};

    // ---- Knox package handling
    
    public final static String[] MSSO_SMC_CMDS_PKGKNOX = new String[]{
                            "msso-smc-pkgknox"};
    public final static String[] MSSO_SMC_CMDS_PKGKNOX_VALUES = new String[]{};
    public final static String[] MSSO_SMC_CMDS_PKGKNOX_PARAMS = new String[]{
                            MSSO_SMC_CMD_RESPONSE, MSSO_SMC_CMD_CONTAINERID,
                            "msso-smc-pkgknox-secret","msso-smc-pkgknox-salt",
                            "msso-smc-pkgknox-alg"};

    // ---- Report Status
    
    public final static String[] MSSO_SMC_CMDS_STATUS = new String[]{"msso-smc-status"};
    public final static String[] MSSO_SMC_CMDS_STATUS_VALUES = new String[]{REQUEST};
    public final static String[] MSSO_SMC_CMDS_STATUS_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Initiate a remote wipe
    
    public final static String[] MSSO_SMC_CMDS_WIPE = new String[]{"msso-smc-wipe"};
    public final static String[] MSSO_SMC_CMDS_WIPE_VALUES = new String[]{"deviceuserdata","deviceuserandexternaldata"};
    public final static String[] MSSO_SMC_CMDS_WIPE_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    // ---- Fetch GCM registration ID
    
    public final static String[] MSSO_SMC_CMDS_GCM_REGISTER = new String[]{"msso-smc-gcm-register"};
    public final static String[] MSSO_SMC_CMDS_GCM_REGISTER_VALUES = new String[]{"project-number"};
    public final static String[] MSSO_SMC_CMDS_GCM_REGISTER_PARAMS = new String[]{MSSO_SMC_CMD_RESPONSE};

    
}
