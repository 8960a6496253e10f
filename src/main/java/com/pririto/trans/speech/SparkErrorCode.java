/*
 * Translates numeric speech SDK error codes into a Chinese meaning and a self-check guide, both
 * shown to users or logs. A static table is filled once during class initialization, and is only
 * read afterwards. getMeaning and getGuide look up one half of an entry each, and the codes 100001
 * to 100010 are answered by a fixed text before the table is consulted. getDesc joins code,
 * meaning and guide into one line, and logError adds the SDK's own message before writing the
 * result through Logger.e.
 */
package com.pririto.trans.speech;

import android.text.TextUtils;

import com.pririto.trans.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 科大讯飞错误码
 */
public final class SparkErrorCode {
    private static final String TAG = "SparkErrorCode";

    /**
     * Each value is a two-element array: index 0 is the meaning and index 1 is the guide. Entries
     * are only added by put inside the static block, so after class initialization the map is
     * never written. The JVM finishes that initialization before any caller can reach the getters.
     */
    private static final Map<Integer, String[]> ERROR_MAP = new HashMap<>();

    static {
        // Code 0 has an empty guide, so getDesc for a success code prints only the meaning, with
        // no guide part.
        put(0, "操作成功", "");
        put(18000, "本地license文件不存在", "检查工作目录下是否存在license文件，或者该目录是否有读写权限");
        put(18001, "授权文件内容非法", "授权文件存在问题，请联系技术支持询问");
        put(18002, "授权文件解析失败", "授权文件可能存在损坏，请联系技术支持询问");
        put(18003, "payload内容缺失", "授权文件存在问题，请联系技术支持询问");
        put(18004, "signature内容缺失", "授权文件存在问题，请联系技术支持询问");
        put(18005, "授权已过期", "授权时间过期，请检查系统时间是否是当前时间，并联系技术支持询问");
        put(18006, "授权时间错误，比正常时间慢30分钟以上", "请检查系统时间是否正确");
        put(18007, "授权应用不匹配（apiKey、apiSecret）", "apiKey、apiSecret 配置有误，请核对项目中配置的 apiKey、apiSecret");
        put(18008, "授权文件激活过期", "授权文件已超过15天未激活，需要联系相关人员重新生成离线授权文件");
        put(18009, "授权app信息指针为空", "");
        put(18010, "离线授权激活文件指定平台与设备平台不匹配", "授权文件里预置的平台架构与实际运行的设备的平台架构不一致");
        put(18011, "离线授权激活文件指定架构与设备cpu架构不匹配", "授权文件里预置的cpu架构与实际运行的设备的cpu架构不一致");
        put(18012, "离线授权激活文件中包含License个数异常", "离线授权文件异常，请联系相关人员重新生成离线授权文件");
        put(18013, "离线授权激活文件中未找到当前设备", "当前运行的设备的设备指纹不在离线授权文件中，请检查该设备的设备指纹是否在提供的指纹池中");
        put(18014, "离线授权激活文件中设备指纹安全等级非法", "请联系技术支持调整该appid的设备指纹等级");
        put(18015, "硬件授权验证失败", "硬件授权验证失败，请联系相关人员处理");
        put(18016, "离线授权激活文件内容非法", "离线授权文件被修改，请联系相关人员重新生成离线授权文件");
        put(18017, "离线授权激活文件中协议头非法", "离线授权文件被修改，请联系相关人员重新生成离线授权文件");
        put(18018, "离线授权激活文件中指纹组成项个数为0", "离线授权文件生成异常，请联系相关人员重新生成离线授权文件");
        put(18019, "资源已过期", "资源的时间校验已过期，请联系相关人员增加授权时间");
        put(18100, "资源鉴权失败", "资源鉴权失败，请联系相关人员处理");
        put(18101, "资源格式解析失败", "资源格式解析失败，请联系相关人员处理");
        put(18102, "资源(与引擎)不匹配", "资源(与引擎)不匹配，请检查资源是否用错，如果未用错，请联系相关人员处理");
        put(18103, "资源参数不存在（指针为NULL）", "资源参数不存在，请检查资源是否正确");
        put(18104, "资源路径打开失败", "资源路径打开失败，请检查工作目录下是否存在该资源，或者该资源是否存在读写权限");
        put(18105, "资源加载失败，workDir内未找到对应资源", "请检查workDir中是否存在此资源，或者resDir是否设置正确，或者app是否有该路径的读写权限");
        put(18106, "资源卸载失败, 卸载的资源未加载过", "资源卸载失败, 卸载的资源未加载过");
        put(18200, "引擎鉴权失败", "引擎鉴权失败，引擎存在问题。请联系技术支持询问");
        put(18201, "引擎动态加载失败", "引擎动态加载失败，请联系技术支持询问");
        put(18202, "引擎未初始化", "引擎在使用前，需要调用engineInit初始化");
        put(18203, "引擎不支持该接口调用", "引擎不支持该接口调用，请查询对应的能力文档，使用正确的方法调用");
        put(18204, "引擎craete函数指针为空", "引擎存在问题，请联系技术支持询问");
        put(18300, "SDK不可用", "SDK存在异常，请联系技术支持询问");
        put(18301, "SDK未初始化", "在使用大模型前请先初始化 SDK，如果有调用 uninit 方法，再次使用大模型交互时需要重新初始化");
        put(18302, "SDK初始化失败", "请根据init接口回调中返回的错误码参考此文档做对应检查");
        put(18303, "SDK已经初始化", "重复初始化导致，使用能力时，SDK只需要初始化一次，请检查 SDK 初始化逻辑是否存在多次初始化");
        put(18304, "不合法参数", "请参考demo及集成文档仔细检查所传参数是否正确");
        put(18305, "SDK会话handle为空", "请检查代码逻辑，handle是否被释放");
        put(18306, "SDK会话未找到", "SDK会话未找到");
        put(18307, "SDK会话重复终止", "SDK会话重复终止，请检查代码逻辑");
        put(18308, "超时错误", "请求超时");
        put(18309, "SDK正在初始化中", "SDK正在初始化中，请检查代码逻辑");
        put(18310, "SDK会话重复开启", "SDK会话重复开启，请检查代码逻辑");
        put(18311, "sdk同一能力并发路数超出最大限制", "sdk同一能力并发路数超出最大限制");
        put(18312, "此实例已处在运行态，禁止单实例并发运行", "SDK同一能力单实例不支持并发");
        put(18400, "工作目录无写权限", "在设置 workDir 时，请确保该工作路径有读写权限。若无法设置读写权限，请修改为有读写权限的工作路径");
        put(18401, "设备指纹获取失败，设备未知", "采集不到设备指纹");
        put(18402, "文件打开失败", "请检查日志中所打印的文件是否存在，以及对应路径下是否有读权限");
        put(18403, "内存分配失败", "请联系技术支持询问");
        put(18404, "设备指纹比较失败", "请联系技术支持询问");
        put(18500, "未找到该参数 key", "请参照demo或集成文档仔细检查参数名拼写");
        put(18501, "参数范围溢出，不满足约束条件", "请根据文档检查调用 SDK 方法时所传参数范围，需要确保所传参数符合协议约束要求");
        put(18502, "SDK初始化参数为空", "请根据 SDK 集成文档检查 SDK 初始化代码，确保必填参数有值且合法");
        put(18503, "SDK初始化参数中 appId 为空", "appId 为空值，请在 SDK 初始化时传入正确的 appId 值");
        put(18504, "SDK初始化参数中 apiKey 为空", "apiKey为空值，请在 SDK 初始化时传入正确的 apiKey值");
        put(18505, "SDK初始化参数中 apiSecret 为空", "apiSecret 为空值，请在 SDK 初始化时传入正确的 apiSecret 值");
        put(18506, "ability参数为空", "请检查代码逻辑，参数是否未传入");
        put(18507, "input参数为空", "请检查代码逻辑，参数是否未传入");
        put(18508, "输入数据参数Key不存在", "请检查代码逻辑，参数key是否不符合该引擎");
        put(18509, "必填参数缺失", "请参考demo或者文档检查是否漏传必填参数");
        put(18510, "output参数缺失", "引擎输出参数异常，请联系技术支持询问");
        put(18520, "不支持的编解码类型", "请检查送入的数据是否符合要求");
        put(18521, "编解码handle指针为空", "请检查代码逻辑，handle是否被释放");
        put(18522, "编解码模块条件编译未打开", "请联系技术支持询问");
        put(18523, "编码错误", "请联系技术支持询问");
        put(18524, "解码错误", "请联系技术支持询问");
        put(18600, "协议中时间戳字段缺失", "协议文件异常，请联系技术支持询问");
        put(18601, "协议中未找到该能力ID", "调用的能力不在该SDK中，请检查SDK是否使用错误，或者调用能力id是否写错");
        put(18602, "协议中未找到该资源ID", "appid没有该资源的使用权限");
        put(18603, "协议中未找到该引擎ID", "协议存在问题，请联系技术支持询问");
        put(18604, "协议中引擎个数为0", "协议存在问题，请联系技术支持询问");
        put(18605, "协议未被初始化解析", "协议存在问题，请联系技术支持询问");
        put(18606, "协议能力接口类型不匹配", "协议存在问题，请联系技术支持询问");
        put(18607, "预置协议解析失败", "协议存在问题，请联系技术支持询问");
        put(18700, "通用网络错误", "请检查网络连接是否正常");
        put(18701, "网络不通", "请检查网络连接是否正常");
        put(18702, "网关检查不过", "检查设备时间是否正确；请检查 SDK 初始化时所传 apiKey、apiSecret 是否正确");
        put(18703, "云端响应格式不对", "请检查网络是否可以正常访问外网");
        put(18704, "应用未注册", "appid存在问题，请检查 appid 是否正确");
        put(18705, "应用 ApiKey & ApiSecret 校验失败", "请检查 apiKey、apiSecret 是否正确");
        put(18706, "引擎不支持的平台架构", "请检查运行的设备平台引擎是否支持");
        put(18707, "授权已过期", "请检查授权期限");
        put(18708, "无可用授权", "没有授权或者授权已满");
        put(18709, "未找到该app绑定的能力", "请检查该appid是否申请该能力");
        put(18710, "未找到该app绑定的能力资源", "该appid没有该资源的使用权限，请联系技术支持询问");
        put(18711, "JSON操作失败", "请联系技术支持询问");
        put(18712, "网络请求 404 错误", "请检查网络是否通畅");
        put(18713, "设备指纹安全等级不匹配", "设备指纹安全等级不符合要求");
        put(18714, "应用信息有误", "服务端无法查询到api_key，请检查api_key和api_secret信息是否填写正确");
        put(18715, "未找到该SDK ID", "SDK异常，请联系技术支持询问");
        put(18716, "未找到该组合能力集合", "请检查使用的能力是否是该appid所申请的能力");
        put(18717, "SDK授权不足", "授权数量已满");
        put(18718, "无效授权应用签名", "应用签名异常，请联系技术支持询问");
        put(18719, "应用签名不唯一", "应用签名异常，请联系技术支持询问");
        put(18720, "能力schema不可用", "请联系技术支持询问");
        put(18721, "竞争授权: 未找到能力集模板", "请联系技术支持询问");
        put(18722, "竞争授权: 能力不在模板能力集模板中", "请联系技术支持询问");
        put(18801, "连接建立出错", "请检查网络是否通畅");
        put(18802, "结果等待超时", "请检查网络是否通畅");
        put(18803, "连接状态异常", "请检查网络是否通畅");
        put(18902, "并发超过路数限制", "不支持并发");
        put(18903, "大模型规划步骤为空", "请检查请求数据的意图是否明确");
        put(18904, "插件未找到", "请检查是否使用了未存在的插件");
        put(18906, "与大模型交互次数超限制", "");
        put(18907, "运行超限制时长", "");
        put(18908, "大模型返回结果格式异常", "可能是因为大模型结果太多，导致30秒内没有返回完，从而引起SDK内部认为超时，建议使用异步调用");
        put(18951, "同一流式大模型会话，禁止并发交互请求", "");
        put(18952, "输入数据为空或异常", "");
        put(19001, "设备级授权: 设备被禁用", "");
        put(19002, "设备级授权: 协议解析失败", "");
        put(19003, "设备级授权: 本地缓存获取失败", "");
        put(19004, "设备级授权: 无网络", "");
        put(19005, "设备级授权: 授权未找到", "");
        put(19006, "设备级授权: 设备授权获取失败", "");
        put(19007, "设备级授权: 当前设备处于黑名单", "");
        put(19008, "设备级授权: 当前设备不在白名单", "");
        put(19010, "设备级授权: 鉴权参数非法", "");
        put(20011, "设备级授权: 不匹配的appid", "");
        // Codes from here on are numerically lower than the 18xxx block above. Since the map is a
        // HashMap, insertion order has no effect on lookups.
        put(10009, "input invalid data（输入数据非法）", "检查输入数据");
        put(10010, "service license not enough（没有授权许可或授权数已满）", "提交工单");
        put(10019, "service read buffer timeout, session timeout（会话超时）", "检查是否数据发送完毕但未关闭连接");
        put(10043, "Syscall AudioCodingDecode error（音频解码失败）", "检查aue参数，如果为speex，请确保音频是speex音频并分段压缩且与帧大小一致");
        put(10114, "session timeout（会话超时）", "会话时间超时，检查是否发送数据时间超过了60s");
        put(10139, "invalid param（参数错误）", "检查参数是否正确");
        put(10160, "parse request json error（请求数据格式非法）", "检查请求数据是否是合法的json");
        put(10161, "parse base64 string error（base64解码失败）", "检查发送的数据是否使用base64编码了");
        put(10163, "param validate error（参数校验失败）", "具体原因见详细的描述");
        put(10200, "read data timeout（读取数据超时）", "检查是否累计10s未发送数据并且未关闭连接");
        put(10222, "context deadline exceeded", "1.上传的数据超过了接口上限；2.SSL证书无效");
        put(10223, "RemoteLB: can't find valued addr（lb找不到节点）", "提交工单");
        put(10313, "invalid appid（appid和apikey不匹配）", "检查appid是否合法");
        put(10317, "invalid version（版本非法）", "请到控制台提交工单联系技术人员");
        put(10700, "not authority（引擎异常）", "按照报错原因的描述，对照开发文档检查输入输出，如果仍然无法排除问题，请提供sid以及接口返回的错误信息，到控制台提交工单联系技术人员排查");
        put(11200, "auth no license（功能未授权）", "请先检查appid是否正确，并且确保该appid下添加了相关服务。若没问题，则按照如下方法排查：1.确认总调用量是否已超越限制，或者总次数授权已到期，若已超限或者已过期请联系商务人员；2.查看是否使用了未授权的功能，或者授权已过期");
        put(11201, "auth no enough license（该APPID的每日交互次数超过限制）", "根据自身情况提交应用审核进行服务量提额，或者联系商务购买企业级正式接口，获得海量服务量权限以便商用");
        put(11502, "server error: too many datas in resp（服务配置错误）", "提交工单");
        put(11503, "server error: atmos return an error data（服务内部响应数据错误）", "提交工单");
    }

    /**
     * No instances are needed because every member is static.
     */
    private SparkErrorCode() {
    }

    /**
     * The array order meaning-then-guide is what getMeaning and getGuide rely on when they read
     * indexes 0 and 1. If a code were passed twice, HashMap.put would silently keep only the later
     * pair.
     */
    private static void put(int code, String meaning, String guide) {
        ERROR_MAP.put(code, new String[]{meaning, guide});
    }

    /**
     * The range test runs before the map lookup, so any code from 100001 to 100010 gets the same
     * fixed meaning. For any other code missing from the table, the result is a fixed "unknown
     * code" text, never null. For example, 18308 yields "超时错误", while 12345 falls through to
     * "未知错误码".
     */
    public static String getMeaning(int code){
        if(code >= 100001 && code <= 100010){
            return "WrapperInitErr调用引擎时出现错误（AI Service图片翻译多语种合并版本）";
        }
        String[] meaningAndGuide = ERROR_MAP.get(code);
        if(meaningAndGuide == null){
            return "未知错误码";
        }
        return meaningAndGuide[0];
    }

    /**
     * Mirrors getMeaning, with the same range check first. An empty string is returned in two
     * cases: when a code is unknown, and when its entry was registered with an empty guide, as
     * with 18009 or 19001. Callers treat empty as "no guide".
     */
    public static String getGuide(int code) {
        if(code >= 100001 && code <= 100010){
            return "请根据message中包含的errno前往引擎错误码文档查看对应的说明及处理策略";
        }
        String[] meaningAndGuide = ERROR_MAP.get(code);
        if(meaningAndGuide == null){
            return "";
        }
        return meaningAndGuide[1];
    }

    /**
     * The result always starts with the code and meaning, and the guide is appended only when
     * non-empty. Take 18308 as a worked case: it gives "code=18308, 含义: 超时错误, 自查指南: 请求超时". Code 0
     * gives just "code=0, 含义: 操作成功", and an unknown 12345 gives "code=12345, 含义: 未知错误码".
     */
    public static String getDesc(int code) {
        StringBuilder sb = new StringBuilder();
        sb.append("code=").append(code).append(", 含义: ").append(getMeaning(code));
        String guide = getGuide(code);
        // TextUtils.isEmpty covers both null and "", so codes without guidance do not leave a
        // dangling label.
        if(!TextUtils.isEmpty(guide)){
            sb.append(", 自查指南: ").append(guide);
        }
        return sb.toString();
    }

    /**
     * The caller's tag is handed straight to Logger.e. A null or empty msg leaves out the
     * SDK-message part. For example, logError(tag, 18701, "timeout") logs "讯飞SDK错误 code=18701, 含义:
     * 网络不通, 自查指南: 请检查网络连接是否正常, SDK消息: timeout".
     */
    public static void logError(String tag, int code, String msg) {
        StringBuilder sb = new StringBuilder();
        // The prefix is fixed text. Everything after it comes from getDesc, so the log format for
        // code, meaning and guide stays the same as the one getDesc returns.
        sb.append("讯飞SDK错误 ").append(getDesc(code));
        if(!TextUtils.isEmpty(msg)){
            sb.append(", SDK消息: ").append(msg);
        }
        Logger.e(tag, sb.toString());
    }
}
