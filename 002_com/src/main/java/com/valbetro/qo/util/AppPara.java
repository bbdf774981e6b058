/*
 * Holds application-wide settings read from the system XML config through a QueryConfig, and opens
 * further QueryConfig objects for queries, statements, metadata, database, error and flow
 * definitions. The ServletContext constructor opens the config and records its URL, but it leaves
 * the public fields at their initial values. reloadConfig or reloadLocal must run to copy settings
 * into the fields through loadParams, which reads each key with the typed getters and their
 * defaults. Every typed getter, setValue and saveConfig throws while no config is open. Each
 * instance open method first needs baseRealPath set by a constructor.
 */
package com.valbetro.qo.util;

import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.ConditionalLog;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * <p>Description: 系统参数</p>
 */
public class AppPara {

    /**
     * Filled by loadParams from the key "secs", defaulting to "lcall".
     */
    public String callProtocol = "lcall"; // 呼叫协议 lcall/sip

    /**
     * Opened by the ServletContext and four-argument constructors and replaced by reloadConfig and
     * reloadLocal; it stays null after the single-string constructor, so the getters, setValue and
     * saveConfig then throw.
     */
    public QueryConfig config = null; // 本地QO(app config)配置文件

    /**
     * loadParams reads this from "lang" before anything else because its later log lines and
     * languageCode depend on it; 1 maps languageCode to "en" and any other value to "cn".
     */
    public short language = 0; // sp language 1 english 0 chinese

    public String languageCode = "cn"; // en cn

    public ServletContext servletContext = null; // servlet context

    /**
     * Set by loadParams from the java.version system property, not from the config file.
     */
    public String javaVersion = "";

    String configTableName = null;

    String configName = null;

    String configIdColumn = null;

    /**
     * Set by the ServletContext and four-argument constructors and by reloadLocal, but not by
     * reloadConfig, so after reloadConfig saveConfig still uses the value recorded earlier.
     */
    String sysConfigUrl = null;

    /**
     * Stays null only with the four-argument constructor, which makes every instance open method
     * throw before any file is resolved.
     */
    public String baseRealPath = null; // 应用根目录的实际路径

    public String baseRealParentPath = null; // baseRealPath的上级目录

    // 启动时间变量
    long startTime = System.currentTimeMillis(); // 获取启动时间毫秒

    public boolean separateCore = false; // 是否将核心jar包从war包中分离出来 true

    /**
     * Set by loadParams from whether ComUtil.isDirectory reports the Windows SysWOW64 directory,
     * not from a config key.
     */
    public boolean is64Bit = false; // 是否为64位机

    public boolean enableBLog = false;

    public String charset = "gb2312"; // 与java servlet的charset进行双向转换字节码的字符集,不用修改

    public boolean cphoneEnabled = false; // 手机转换

    public int cphoneMode = 1; // 手机转换模式

    public String cphoneKey = ""; // 号码转换密钥

    public String cphoneExitStr = ""; // 设置加密过的排除号码

    public String cphoneIgnoreStr = ""; // 手机加密-加密号码长度要忽略的号码串

    public String cphoneEqualsStr = "phone,phone1"; // 手机加密-加密号码全匹配串

    public String cphoneStartsStr = "phone"; // 手机加密-加密号码前缀串

    public String cphoneEndsStr = ""; // 手机加密-加密号码后缀串

    public String cphoneContainsStr = ""; // 手机加密-加密号码包含串

    /**
     * The three maps serve as sets: loadParams stores each comma-separated entry as a key with an
     * empty-string value, so only the keys carry meaning.
     */
    public HashMap equalsSet = new HashMap(); // 全匹配排除串

    public HashMap ignoreSet = new HashMap(); // 前缀忽略串

    public HashMap exitSet = new HashMap(); // 加密后号码排除串

    /**
     * The three lists keep the entries of the starts, ends and contains strings in their
     * configured order, and each loadParams clears and refills them.
     */
    public ArrayList startsList = new ArrayList(); // 前缀排除串

    public ArrayList endsList = new ArrayList(); // 后缀排除串

    public ArrayList containsList = new ArrayList(); // 包含排除串

    public boolean cacheService = false; // 连接restful服务是否使用缓存

    /**
     * loadParams splits this into lqHost and lqPort with parseHost and parsePort, so a URL without
     * an explicit port leaves lqHost empty and lqPort 0.
     */
    public String v2Url = "http://localhost:7625/v/vack"; // lq服务url

    public String lqHost = "localhost"; // 呼叫控制服务IP

    public int lqPort = 7625; // 呼叫控制服务端口

    /**
     * Loaded from the key "portPort", defaulting to 7628.
     */
    public int serverPort = 7628; // V2服务端口，默认7628

    public int v1ServerPort = 7627; // 提供V1服务端口

    public short pageRows = 20; // 每页行数

    public short maxRows = 500; // 同义于QO MAXROW

    public String dbType = null; // access / oracle / sybase 等

    /**
     * When loadParams runs, a missing "maxDBConnection" key gives 100, not this initial 1.
     */
    public short maxDbConnections = 1; // 连接池最大连接数

    /**
     * Loaded with getBoolean, so a missing "disableTransaction" key sets this to false and
     * replaces the initial true.
     */
    public boolean transactionDisabled = true; // true=disabled

    public String dbPath = null; // 数据库连接字符串

    public String dbUser = "sa"; // 数据库联接用户名

    public String dbPassword = ""; // 数据库连接密码

    public short dbBackupInterval = 1; // 数据库备份间隔天数

    public String dbBackupTime = null; // 数据库备份时间

    public String dbBackupPath = null; // 数据库备份路径

    public boolean debugLogLevel = false; // 是否记录调试日志 false

    public boolean infoLogLevel = false; // 是否记录信息日志 false

    /**
     * Also loaded with getBoolean, so a missing key turns this initial true into false.
     */
    public boolean queryConfigCache = true; // 是否将qry decmeta ref进行缓存 默认true

    public String preShell = null; // 启动/重启前执行的cmd shell

    public short preShellWaitSec = 20; // 启动shell等待多少秒

    public String attachPath = null; // 附件存储路径

    public short operLog = 0; // 操作日志详细级别

    public boolean allowSynoutCustCall = false; // 是否允许录客户通话

    public boolean allowSynIn = false; // 是否允许外部可以下传录音

    public String localNode = "000"; // 录音单元编号 localnode

    public int maxWavSendThreads = 5; // 上传录音文件时允许的最大上传线程数

    public int maxWavRcvThreads = 20; // 下传录音文件时允许的最大下传线程数

    public int maxWavSendInQueue = 1000; // 上传录音文件时允许排队的最大录音文件数

    public String synWavServerIp = ""; // 上/下传录音目标服务器IP

    public int synWavServerPort = 7626; // 上/下传录音目标服务器端口

    public String synLCallServerIp = ""; // 上/下传LCALL目标服务器IP

    public int synLCallServerPort = 7627; // 上/下传LCALL目标服务器端口

    /**
     * bufferSize and poolSize are not read by loadParams, so they keep these values unless
     * assigned from outside.
     */
    public int bufferSize = 4096;

    public int poolSize = 20;

    public boolean ifSnServer = false; // 是否启用SNSERVER录音

    public String snServer = ""; // SNSERVER服务器IP

    public int snInterval = 100; // SNSERVER服务器发送间隔

    public boolean checkOften = false; // check often.

    public boolean logMonStat = false; // 是否记录ctrl状态 false

    //~ Static variables/initializers/ inner classes -------------------------------------

    static Logger logger = Logger.getLogger(AppPara.class.getName());

    //~ Constructors ---------------------------------------------------------------------

    /**
     * Creates a new instance of AppPara
     *
     * @param t ServletContext
     * @param a 不用
     * @throws Exception
     */
    public AppPara(ServletContext t, int a) throws Exception {
        servletContext = t;
        // ServletContext.getRealPath returns null when the application is not served from an
        // expanded directory, and the substring calls below would then throw NullPointerException.
        baseRealPath = servletContext.getRealPath("/");
        logger.debug("SP baseRealPath=" + baseRealPath);
        // Strips the last path segment twice: "C:\app\web\" becomes "C:\app\web" and then
        // "C:\app\", keeping the trailing separator (a backslash or a forward slash).
        baseRealParentPath = baseRealPath.substring(0,
                Math.max(baseRealPath.lastIndexOf("\\"), baseRealPath.lastIndexOf("/")));
        baseRealParentPath = baseRealParentPath.substring(0,
                Math.max(baseRealParentPath.lastIndexOf("\\"), baseRealParentPath.lastIndexOf("/")) + 1);
        logger.debug("SP baseRealParentPath=" + baseRealParentPath);
    }

    /**
     * Creates a new instance of AppPara
     *
     * @param t ServletContext
     * @throws Exception
     */
    public AppPara(ServletContext t) throws Exception {
        servletContext = t;
        baseRealPath = servletContext.getRealPath("/");
        // Same two cuts as the other ServletContext constructor; a real path with no separator at
        // all gives -1 from both lastIndexOf calls, and the first substring throws
        // StringIndexOutOfBoundsException.
        baseRealParentPath = baseRealPath.substring(0,
                Math.max(baseRealPath.lastIndexOf("\\"), baseRealPath.lastIndexOf("/")));
        baseRealParentPath = baseRealParentPath.substring(0,
                Math.max(baseRealParentPath.lastIndexOf("\\"), baseRealParentPath.lastIndexOf("/")) + 1);

        // 加载系统参数
        String aa = ConstantUtil.getSysConfigURL();

        logger.debug("[app_config.xml路径]apppara uri=" + aa);
        // The field is still null here, so this always opens the system config; loadParams is not
        // called, so the typed fields keep their initial values until reloadConfig or reloadLocal
        // runs.
        if (config == null) {
            config = new QueryConfig("v_apppara", "app",
                    "app_id", aa);
        }
        // Recording the URL lets saveConfig write back to the file just opened.
        configTableName = "v_apppara";
        configName = "app";
        configIdColumn = "app_id";
        sysConfigUrl = aa;
    }

    public void disable() {
        // Only flips the flag returned by isEnabled; no other method in this class reads it.
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    boolean enabled = true;

    /**
     * Creates a new instance of AppPara
     *
     * @param b config table name
     * @param c tag
     * @param d id column
     * @param a xml file path and file name.
     * @throws Exception
     */
    public AppPara(String b, String c, String d, String a) throws Exception {
        // Opens the given file but sets no base path, so baseRealPath stays null and the instance
        // open methods throw.
        if (config == null) {
            config = new QueryConfig(b, c, d, a);
        }
        String tableName = "v_apppara";
        String tagName = "app";
        String idColumn = "app_id";
        sysConfigUrl = a;
    }

    /**
     * 无servlet context/系统参数支持的构造函数
     *
     * @param aver 如/version3/
     */
    public AppPara(String aver) {
        // No config is opened, so the getters throw. The parent path is derived with the same
        // steps as in the other constructors, accepting either a backslash or a forward slash.
        baseRealPath = aver;
        // For "/version3/" the first cut gives "/version3" and the second gives "/".
        baseRealParentPath = baseRealPath.substring(0,
                Math.max(baseRealPath.lastIndexOf("\\"), baseRealPath.lastIndexOf("/")));
        baseRealParentPath = baseRealParentPath.substring(0,
                Math.max(baseRealParentPath.lastIndexOf("\\"), baseRealParentPath.lastIndexOf("/")) + 1);
    }

    /**
     * 获取启动时间毫秒
     *
     * @return 启动时间毫秒
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 从类似'http://10.18.0.216:7625/ws/'串中获取10.18.0.216
     *
     * @param str 类似'http://10.18.0.216:7625/ws/'串
     * @return 10.18.0.216
     * @throws Exception
     */
    public static String parseHost(String str) throws Exception {
        if (str == null) {
            return "";
        }
        int idx1 = str.indexOf(":");
        int idx2 = str.lastIndexOf(":");
        if (idx1 == -1 || idx2 == -1 || idx1 == idx2) {
            return "";
        }
        String result = str.substring(idx1 + 3, idx2);
        return result;
    }

    /**
     * 从类似'http://10.18.0.216:7625/ws/'串中获取7625
     *
     * @param str 类似'http://10.18.0.216:7625/ws/'串
     * @return 7625
     * @throws Exception
     */
    public static int parsePort(String str) throws Exception {
        // Returns 0 for the same inputs for which parseHost returns "".
        if (str == null) {
            return 0;
        }
        int idx1 = str.indexOf(":");
        int idx2 = str.lastIndexOf(":");
        if (idx1 == -1 || idx2 == -1 || idx1 == idx2) {
            return 0;
        }
        // The port is the text between the last colon and the next slash (or the end), so
        // "7625/ws/" gives 7625. Non-numeric text throws NumberFormatException.
        String result = str.substring(idx2 + 1);
        int result2 = Integer.valueOf(result.indexOf("/") == -1 ? result : result.substring(0,
                result.indexOf("/")));
        return result2;
    }

    /**
     * 打开一个xml配置文件
     *
     * @param para0 表名
     * @param para1 标签名
     * @param para2 ID列
     * @param para3 文件名包括相对目录 如v_para.xml 或 /data/v_para.xml
     * @throws Exception
     * @return 成功则返回配置，失败抛出异常
     */
    public QueryConfig getConfig(String para0, String para1,
                                 String para2, String para3) throws Exception {
        if (baseRealPath == null || para1 == null) {
            throw new Exception("apppara: realpath/tag1 is null!");
        }

        String fileName = baseRealPath + para3;
        // Only the "query" tag is supported; it delegates to openQueryConfig with para0 as the
        // query id, so para2 and para3 do not change the result.
        if (para1.equals("query")) {
            return openQueryConfig(para0);
        }
        throw new Exception("apppara: unspported tag=" + para1);
    }

    /**
     * 打开一个共享目录xml配置文件
     *
     * @param para0 表名
     * @param para1 标签名
     * @param para2 ID列
     * @param para3 文件名不包括相对目录 如v_para.xml
     * @throws Exception
     * @return 成功则返回配置，失败抛出异常
     */
    public QueryConfig openCommonConfig(String para0, String para1,
                                        String para2, String para3) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        // The file is resolved through ConstantUtil's common config location rather than under
        // baseRealPath, which is only checked for being set.
        String curl = ConstantUtil.getCommonConfigURL(para3);
        return new QueryConfig(para0, para1, para2, curl);
    }

    /**
     * 打开一个共享目录xml配置文件
     *
     * @param fileName 文件名不包括相对目录 如v_para.xml
     * @throws Exception
     * @return 成功则返回配置，失败抛出异常
     */
    public static QueryConfig openCommonConfigFile(String fileName) throws
            Exception {
        // Static, so it needs no instance and skips the baseRealPath check, and it uses the
        // single-argument QueryConfig constructor.
        String c = ConstantUtil.getCommonConfigURL(fileName);
        return new QueryConfig(c);
    }

    /**
     * 打开一个查询
     *
     * @param para0 查询id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openQueryConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: qo_id is null!");
        }
        // Query and do definitions resolve a URL per id, whereas the fo, vo, meta and db openers
        // use a URL that does not depend on the id.
        String curl = ConstantUtil.getQueryConfigURLByID(para0);
        return new QueryConfig(para0, "query", "query_id", curl);
    }

    /**
     * 打开一个执行语句
     *
     * @param para0 执行语句id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openDoConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: do_id is null!");
        }
        String curl = ConstantUtil.getDoConfigURLByID(para0);
        return new QueryConfig(para0, "do", "do_id", curl);
    }

    /**
     * 打开一个执行组语句
     *
     * @param para0 执行组语句id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openFoConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: fo_id is null!");
        }
        // The URL here is the same for every id; only the first constructor argument changes
        // between calls.
        String curl = ConstantUtil.getFoConfigURL();
        return new QueryConfig(para0, "fo", "fo_id", curl);
    }

    /**
     * 打开一个应用配置
     *
     * @param para0 应用配置id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openVoConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: vo_id is null!");
        }
        String curl = ConstantUtil.getVoConfigURL();
        return new QueryConfig(para0, "vo", "vo_id", curl);
    }

    /**
     * 获取元数据加载所需的元数据配置
     *
     * @param para0 元数据id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openMetaConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: meta_id is null!");
        }
        String curl = ConstantUtil.getMetaConfigURL();
        return new QueryConfig(para0, "meta", "meta_id", curl);
    }

    /**
     * 获取错误配置
     *
     * @param para0 错误配置id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openErrConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: err_id is null!");
        }
        // Error definitions come from the shared err_config.xml in the common config location.
        String curl = ConstantUtil.getCommonConfigURL("err_config.xml");
        return new QueryConfig(para0, "err", "err_id", curl);
    }

    /**
     * 获取元数据加载所需的元数据配置（不存在返回null）
     *
     * @param para0 元数据id
     * @return 成功则返回配置，失败返回null
     * @throws Exception
     */
    public QueryConfig openMetaConfigSafe(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: meta_id is null!");
        }
        // Uses a different URL getter from openMetaConfig; a null URL or any failure while
        // building the config yields null, but a missing base path or id still throws.
        String curl = ConstantUtil.getMetaConfigURLuc();
        if (curl == null) {
            return null;
        } else {
            try {
                return new QueryConfig(para0, "meta", "meta_id", curl);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * 获取元数据加载所需的数据库配置
     *
     * @param para0 数据库配置id
     * @return 成功则返回配置，失败抛出异常
     * @throws Exception
     */
    public QueryConfig openDbConfig(String para0) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        if (para0 == null) {
            throw new Exception("apppara: db_id is null!");
        }
        String curl = ConstantUtil.getDBConfigURL();
        return new QueryConfig(para0, "db", "db_id", curl);
    }

    /**
     * 打开一个流程配置
     *
     * @param fileName 文件名不包括相对目录 如v_flow.xml
     * @throws Exception
     * @return 成功则返回配置，失败抛出异常
     */
    public QueryConfig openFlowConfig(String fileName) throws Exception {
        if (baseRealPath == null) {
            throw new Exception("apppara: realpath is null!");
        }
        // Only the exact name "v_flow.xml" is accepted, compared case-sensitively.
        if (fileName == null || !fileName.equals("v_flow.xml")) {
            throw new Exception("apppara: unspported filename=" + fileName);
        }
        return openCommonConfigFile(fileName);
    }

    /**
     * 重新加载app config文件的参数
     *
     * @throws Exception
     * @return 0成功
     */
    public int reloadConfig() throws Exception {
        // servletContext is set only by the two ServletContext constructors, so instances built
        // from a file path or a version string cannot use this method and must call reloadLocal.
        if (servletContext == null) {
            throw new Exception("reload shoudnt invoked here!");
        }
        // 加载系统参数
        String aa = ConstantUtil.getSysConfigURL();

        // Replaces the config as a whole before loadParams, so every field is read again from the
        // freshly opened file.
        config = new QueryConfig("v_apppara", "app",
                "app_id", aa, true);
        int r = loadParams();
        // Runs only after loadParams returns; if loading throws, the recorded beans are kept.
        BeanManager.clear(); // 一旦app重置也清空已记录的bean
        return r;
    }

    /**
     * 本地重新读取参数
     *
     * @throws Exception
     */
    public void reloadLocal() throws Exception {
        // Unlike reloadConfig, this works without a servlet context and records the URL for
        // saveConfig, but it does not clear BeanManager.
        String aa = ConstantUtil.getSysConfigURL();
        logger.debug("apppara reloadLocal " + aa);

        config = new QueryConfig("v_apppara", "app",
                "app_id", aa, true);
        sysConfigUrl = aa;
        loadParams();
    }

    public boolean isDefaultLang()
    {
        // Only language 0 counts as the default; any other value, not just 1, returns false.
        if(language==0)
            return true;
        return false;
    }

    /**
     * 装载参数 0:容错后正常装载
     */
    private int loadParams() throws Exception {
        logger.debug("SP init ...");

        // getShortWithDefault throws NumberFormatException for non-numeric or out-of-range text,
        // which aborts loadParams and leaves the later fields at their previous values.
        language = getShortWithDefault("lang", 0); // 语言标志 1 eng 0 chn
        if(language==1)
            this.languageCode="en";
        else
            this.languageCode="cn";

        javaVersion = System.getProperty("java.version"); // 获取Java版本
        // 变量初始化
        pageRows = getShortWithDefault("pageRows", 20); // 没有pagerows参数则为20行
        maxRows = getShortWithDefault("maxRows", 500); // 没有maxrow参数则为500行
        dbType = getStringWithDefault("dbType", "access"); // 取数据库类型
        maxDbConnections = getShortWithDefault("maxDBConnection", 100);
        // getBoolean accepts true, yes or 1 in any case as true; a missing key or any other text
        // gives false.
        transactionDisabled = getBoolean("disableTransaction");
        dbPath = getStringValue("dbpath");
        dbUser = getStringWithDefault("dbuser", "sa");
        dbPassword = getStringWithDefault("dbpwd", "");
        if (language == 0)
            logger.debug("数据库配置信息 [" + dbPath + "] 用户名[" + dbUser + "]密码[" +
                         "******" + "]");
        else
            logger.debug("app_config.xml database info url=" + dbPath + "[" +
                         dbUser + "][" + "******" + "]");

        separateCore = getBooleanWithDefault("ifSeparateCore", false); // 取是否分离coreweb.jar包参数=true 默认false
        is64Bit = ComUtil.isDirectory("C:\\Windows\\SysWOW64"); // 判断是否为64位机
        logger.debug("is64Bit=" + is64Bit);

        enableBLog = getBooleanWithDefault("enableBLog", false); // 是否启用BLog

        cacheService = getBooleanWithDefault("cacheService", false); // 是否使用服务缓存

        dbBackupTime = getStringWithDefault("dbBackupTime", "12:30:00"); // 取数据库备份时间参数
        dbBackupPath = getStringWithDefault("dbBackupPath", "c:\\"); // 取数据库备份路径
        dbBackupInterval = getShortWithDefault("dbBackupInterval", 0); // 取数据库备份间隔天数

        String slogLevel = getStringWithDefault("logLevel", "info"); // 基本选项为info除非调试
        infoLogLevel = false;
        debugLogLevel = false;
        // Only "info" or "debug" sets a flag; any other level leaves both flags false.
        if (slogLevel.equalsIgnoreCase("info")) {
            infoLogLevel = true;
        }
        if (slogLevel.equalsIgnoreCase("debug")) {
            debugLogLevel = true;
        }
        queryConfigCache = getBoolean("queryConfigCache"); // 默认值false先
        // 启动前预先要执行的shell
        preShell = getStringValue("preShell");
        preShellWaitSec = getShortWithDefault("preShellWaitSec", 20); // 获得启动等待的时间秒，默认20
        attachPath = getStringWithDefault("attachPath", "c:\\"); // 根目录，默认c:\\
        operLog = getShortWithDefault("operLog", 0);

        serverPort = getIntWithDefault("portPort", 7628);
        v1ServerPort = getIntWithDefault("v1Port", 7627);
        charset = getStringWithDefault("charset", "gb2312");

        callProtocol = getStringWithDefault("secs", "lcall");
        v2Url = getStringWithDefault("v2url", "http://localhost:7625/v/vack"); // 取lv连接,默认为LQ服务
        ConditionalLog.debugIfZero(language, logger, "取LQ IP..." + v2Url);
        // Depends on v2Url having been read just above; a port part that is not numeric makes
        // parsePort throw and stops loading here.
        lqHost = AppPara.parseHost(v2Url);
        ConditionalLog.debugIfZero(language, logger, "取LQ 端口...");
        lqPort = AppPara.parsePort(v2Url); // 取lq端口

        ConditionalLog.debugIfZero(language, logger,
                                   "LQ IP=" + lqHost + " 端口=" + lqPort);

        cphoneEnabled = getBooleanWithDefault("ifCPhone", false); // 手机转换
        cphoneMode = getIntWithDefault("cphoneMode", 1); // 手机转换模式
        cphoneKey = getStringWithDefault("cphoneKey", ""); // 号码转换密钥
        logger.debug("SysPara参数 ifCPhone " + cphoneEnabled +
                     " cphoneMode=" + cphoneMode +
                     " cphoneKey=" + "******");

        cphoneExitStr = getStringWithDefault("cphoneExitStr", ""); // 排除转换
        cphoneIgnoreStr = getStringWithDefault("cphoneIgnoreStr", ""); // 手机加密-加密号码长度要忽略的号码串
        // A missing key now gives an empty string, replacing the initial "phone,phone1"; the next
        // line likewise replaces the initial "phone".
        cphoneEqualsStr = getStringWithDefault("cphoneEqualsStr", ""); // 手机加密-加密号码全匹配串
        cphoneStartsStr = getStringWithDefault("cphoneStartsStr", ""); // 手机加密-加密号码前缀串
        cphoneEndsStr = getStringWithDefault("cphoneEndsStr", ""); // 手机加密-加密号码后缀串
        cphoneExitStr = getStringWithDefault("cphoneExitStr", ""); // 排除转换
        cphoneContainsStr = getStringWithDefault("cphoneContainsStr", ""); // 手机加密-加密号码包含串

        // Each set and list is cleared before it is refilled, so a reload drops entries removed
        // from the config instead of accumulating them.
        exitSet.clear();
        String[] str = MySplit.splitComma(cphoneExitStr); // 加密后号码排除串
        for (int i = 0; i < str.length; i++) {
            exitSet.put(str[i], "");
        }

        ignoreSet.clear();
        str = MySplit.splitComma(cphoneIgnoreStr); // 前缀忽略串
        for (int i = 0; i < str.length; i++) {
            ignoreSet.put(str[i], "");
        }

        equalsSet.clear();
        str = MySplit.splitComma(cphoneEqualsStr); // 全匹配排除串
        for (int i = 0; i < str.length; i++) {
            equalsSet.put(str[i], "");
        }

        str = MySplit.splitComma(cphoneStartsStr); // 前缀排除串
        startsList.clear();
        for (int i = 0; i < str.length; i++) {
            startsList.add(str[i]);
        }

        endsList.clear();
        str = MySplit.splitComma(cphoneEndsStr); // 后缀排除串
        for (int i = 0; i < str.length; i++) {
            endsList.add(str[i]);
        }

        containsList.clear();
        str = MySplit.splitComma(cphoneContainsStr); // 包含排除串
        for (int i = 0; i < str.length; i++) {
            containsList.add(str[i]);
        }

        allowSynoutCustCall = getBooleanWithDefault("allowSynoutCustCall", false);
        allowSynIn = getBooleanWithDefault("allowSynIn", false);

        localNode = getStringWithDefault("localNode", "000"); // 获取本地编号
        maxWavSendThreads = getIntWithDefault("maxWavSendThreads", 5); // 上传录音文件时允许的最大上传线程数
        maxWavRcvThreads = getIntWithDefault("maxWavRcvThreads", 20); // 下传录音文件时允许的最大下传线程数
        maxWavSendInQueue = getIntWithDefault("maxWavSendInQueue", 1000); // 上传录音文件时允许排队的最大录音文件数

        synWavServerIp = getStringWithDefault("synWavServerIP", ""); // 上/下传录音目标服务器IP
        synWavServerPort = getIntWithDefault("synWavServerPort", 7626); // 上/下传录音目标服务器端口

        synLCallServerIp = getStringWithDefault("synLCallServerIP", ""); // 上/下传LCALL目标服务器IP
        synLCallServerPort = getIntWithDefault("synLCallServerPort", 7627); // 上/下传LCALL目标服务器端口

        ifSnServer = getBooleanWithDefault("ifSnServer", false); // 是否启用SNSERVER录音
        snServer = getStringWithDefault("snServer", "127.0.0.1"); // SNSERVER服务器IP
        snInterval = getIntWithDefault("snInterval", 100); // SNSERVER服务器发送间隔

        checkOften = getBooleanWithDefault("checkOften", false);
        logMonStat = getBooleanWithDefault("logMonStat", false);

        if (language == 0) {
            logger.debug("SP初始化成功, 配置LQ服务的IP=" + lqHost +
                         " 端口=" + lqPort);
        } else {
            logger.debug("SP init ...ok,LQ IP=" + lqHost +
                         " Port=" + lqPort);
        }

        // Always 0 when no exception occurred; failures surface as exceptions, not as return
        // codes.
        return 0;
    }

    /**
     * 检测文件是否存在
     *
     * @param path String 要检测的文件路径，不含文件名
     * @param fileName String 文件名
     * @return boolean ture=存在 false=不存在
     */
    private static boolean checkFileExisted(String path, String fileName) {
        try {
            // Only a backslash is appended, so a path ending in "/" gets "\" added after it.
            if (!path.endsWith("\\")) {
                path = path + "\\";
            } // 如果路径不是\结尾则加上
            String fn = path + fileName; // 配置文件全路径

            File fi = new File(fn);
            if (fi.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, such as the NullPointerException from a null path, is logged and
            // reported as a missing file.
            logger.error("checkFileExisted error " + e);
        }
        return false;
    }

    /**
     * 上传附件类文件通过url下载时使用的url
     * 附件文件不存在或附件路径设置不正确时返回null
     *
     * @param fileName 附件文件名
     * @param storePath 存储路径，以避免重名，如ane/localcp/8/1
     * @param urlBase iReqUrl 从ireq中取得的系统url
     * @return 如果接收附件没有设置路径返回null，否则返回url
     */
    public String buildAttachUrl(String fileName, String storePath,
                                 String urlBase) {
        String base = this.attachPath;
        // A blank attach path, or one without a drive colon such as a relative or network path,
        // gives null before the file system is touched.
        if (base == null || base.length() == 0) {
            return null;
        } else if (base.indexOf(":") == -1) {
            return null;
        } else {
            if (!base.endsWith("\\")) {
                base = base + "\\";
            }
            // The store path is appended as given, so its forward slashes stay and the checked
            // path mixes separators, e.g. "c:\vpbx\ane/localcp/8/1\".
            String ffn = base + storePath + "\\";
            if (checkFileExisted(ffn, fileName)) {
                // 例如 c:\vpbx 映射为 http://ip:port/cvdau/vpbx/存储路径/文件名
                String build = base.replaceAll("\\\\", "/").trim();
                // drv is everything before the first colon of the slash-form base, so it is a
                // single letter only for a drive path like "c:/vpbx/".
                String drv = build.substring(0, build.indexOf(":"));
                if (drv != null && drv.length() == 1) { // 盘符
                    build = build.substring(build.indexOf(":"));
                    if (!build.endsWith("/")) {
                        build = build + "/";
                    }
                    // Starting from the colon, "c:/vpbx/" became ":/vpbx/", and removing the
                    // colons here leaves "/vpbx/".
                    build = build.replaceAll(":", "");
                    String retUrl = "";

                    // 取http://ip:port部分
                    int i0 = urlBase.indexOf('/', 8);
                    String before11 = urlBase.substring(0, i0);

                    retUrl = before11 + "/" + drv.toLowerCase() + "vdau" + build +
                            storePath + "/" + fileName.trim();
                    return retUrl;
                } else { // 盘符不对，返回null
                    return null;
                }
            } else { // 根本不存在文件，返回null
                return null;
            }
        }
    }

    public void setValue(String name, String value) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        // Null values are rejected; this call does not rerun loadParams, so the public fields keep
        // their loaded values.
        if (value == null) {
            throw new Exception("apppara set value is null,name=" + name);
        }
        config.setValue(name, value);
    }

    public void saveConfig() throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        // Writes to the file the config was read from, or to the system config URL if none is recorded.
        String name = sysConfigUrl != null ? sysConfigUrl : ConstantUtil.getSysConfigURL();
        config.saveToFile(name);
    }

    public String getString(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        // getString and getStringValue behave identically: a missing key gives "" and a present
        // value is trimmed.
        String r = config.getValue(name);
        if (r == null) {
            return "";
        }
        return r.trim();
    }

    public String getStringValue(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            return "";
        }
        return r.trim();
    }

    public String getStringWithDefault(String name, String dftValue) throws
            Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        // Unlike getString, a non-blank value is returned untrimmed, and a missing key with a null
        // default returns null.
        String r = config.getValue(name);
        if (r == null) {
            if (dftValue == null) {
                return null;
            }
            r = dftValue;
        }
        if (r.trim().length() == 0) {
            return dftValue + "";
        }
        return r;
    }

    public int getInt(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = "0";
        }
        // The blank check trims, but Integer.valueOf parses the raw text, so a value with
        // surrounding spaces such as " 5" throws NumberFormatException.
        if (r.trim().length() == 0) {
            r = "0";
        }
        return Integer.valueOf(r).intValue();
    }

    public int getIntWithDefault(String name, int dftValue) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            // The default is turned into text and parsed back, so a missing or blank key returns
            // dftValue exactly.
            r = dftValue + "";
        }
        if (r.trim().length() == 0) {
            r = dftValue + "";
        }
        return Integer.valueOf(r).intValue();
    }

    public byte getByte(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = "0";
        }
        if (r.trim().length() == 0) {
            r = "0";
        }
        // Byte.valueOf accepts only -128 to 127; anything outside that range throws
        // NumberFormatException.
        return Byte.valueOf(r).byteValue();
    }

    public short getShort(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = "0";
        }
        if (r.trim().length() == 0) {
            r = "0";
        }
        // Parses as int and narrows, so text beyond the short range wraps: "40000" gives -25536,
        // whereas getShortWithDefault throws for the same text.
        return Integer.valueOf(r).shortValue();
    }

    public short getShortWithDefault(String name, int dftValue) throws
            Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = dftValue + "";
        }
        if (r.trim().length() == 0) {
            r = dftValue + "";
        }
        return Short.valueOf(r).shortValue();
    }

    public double getDouble(String name) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = "0";
        }
        if (r.trim().length() == 0) {
            r = "0";
        }
        // Double.valueOf ignores leading and trailing whitespace, unlike the integer getters.
        return Double.valueOf(r).doubleValue();
    }

    public double getDoubleWithDefault(String name, double dftValue) throws
            Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(name);
        if (r == null) {
            r = dftValue + "";
        }
        if (r.trim().length() == 0) {
            r = dftValue + "";
        }
        return Double.valueOf(r).doubleValue();
    }

    /**
     * 获取长整数,返回0表示没有找到或没有值或是0值
     *
     * @param para0 名称
     * @return 长整数
     * @throws Exception
     */
    public long getLong(String para0) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(para0);
        if (r == null) {
            r = "0";
        }
        if (r.trim().length() == 0) {
            r = "0";
        }
        return Long.valueOf(r).longValue();
    }

    /**
     * 获取长整数,返回defaultValue表示没有找到或没有值
     *
     * @param para0 名称
     * @param defaultValue 默认值
     * @return 长整数
     * @throws Exception
     */
    public long getLongWithDefault(String para0, long defaultValue) throws
            Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        String r = config.getValue(para0);
        if (r == null) {
            r = defaultValue + "";
        }
        if (r.trim().length() == 0) {
            r = defaultValue + "";
        }
        return Long.valueOf(r).longValue();
    }

    /**
     * 获取布尔值,返回false表示没有找到或没有值
     *
     * @param para0 名称
     * @return 布尔值
     * @throws Exception
     */
    public boolean getBoolean(String para0) throws Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        // The text is compared untrimmed, so " true" with a leading space is not recognised.
        if (config.getValue(para0) == null) {
            return false;
        }
        if (config.getValue(para0).equalsIgnoreCase("true")
                ||
            config.getValue(para0).equalsIgnoreCase("yes")
            ||
            config.getValue(para0).equalsIgnoreCase("1")) {
            return true;
        }
        if (config.getValue(para0).equalsIgnoreCase("false")
                ||
            config.getValue(para0).equalsIgnoreCase("no")
            ||
            config.getValue(para0).equalsIgnoreCase("0")) {
            return false;
        }
        // Any unrecognised text, such as "on", also gives false.
        return false;
    }

    /**
     * 获取布尔值,返回defaultValue表示没有找到或没有值
     *
     * @param para0 名称
     * @param defaultValue 默认值
     * @return 布尔值
     * @throws Exception
     */
    public boolean getBooleanWithDefault(String para0, boolean defaultValue) throws
            Exception {
        if (config == null) {
            throw new Exception("apppara not initialized!");
        }
        if (config.getValue(para0) == null) {
            return defaultValue;
        }
        if (config.getValue(para0).equalsIgnoreCase("true")
                ||
            config.getValue(para0).equalsIgnoreCase("yes")
            ||
            config.getValue(para0).equalsIgnoreCase("1")) {
            return true;
        }
        if (config.getValue(para0).equalsIgnoreCase("false")
                ||
            config.getValue(para0).equalsIgnoreCase("no")
            ||
            config.getValue(para0).equalsIgnoreCase("0")) {
            return false;
        }
        // Unrecognised text such as "on" falls back to defaultValue, whereas getBoolean returns
        // false for it.
        return defaultValue;
    }

}
