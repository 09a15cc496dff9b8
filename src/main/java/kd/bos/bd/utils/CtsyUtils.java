package kd.bos.bd.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 跨租户工具
 */
public class CtsyUtils {

    private static final Log LOGGER = LogFactory.getLog(CtsyUtils.class);

    /**
     * 目标租户获取access_token的接口，可由系统参数 ctsy.token.api 调整
     */
    private static final String TOKEN_API = System.getProperty("ctsy.token.api", "/kapi/token");

    private static final int CONNECTION_TIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 3000);

    private static final int READ_TIMEOUT = Integer.getInteger("httpclient.readTimeout", 30000);

    /**
     * 租户(ctsy_tenant)上的凭证字段
     */
    private static final String CLIENT_ID = "clientid";

    private static final String CLIENT_SECRET = "clientsecret";

    private static final String USER_NAME = "username";

    private static final String ACCESS_TOKEN = "access_token";

    /**
     * 获取目标租户的access_token：以租户的账套与凭证调用目标租户的token接口。
     *
     * @param serverUrl 目标租户地址(serverip:serverport[web_app])
     * @param tenant    目标租户(ctsy_tenant)
     * @return access_token，获取失败时为null
     */
    public static String getAccessToken(String serverUrl, DynamicObject tenant) {
        if (StringUtils.isBlank(serverUrl) || null == tenant) {
            return null;
        }
        try {
            String clientId = getValue(tenant, CLIENT_ID);
            if (StringUtils.isBlank(clientId)) {
                LOGGER.error("ctsy tenant " + tenant.getString("number") + " has no client id.");
                return null;
            }
            Map<String, Object> body = new HashMap<>(4);
            body.put("accountId", tenant.getString("accountid"));
            body.put("client_id", clientId);
            body.put("client_secret", getValue(tenant, CLIENT_SECRET));
            body.put("username", getValue(tenant, USER_NAME));
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-Type", "application/json");
            String result = HttpClientUtils.postjson(serverUrl + TOKEN_API, header, JSON.toJSONString(body),
                    CONNECTION_TIMEOUT, READ_TIMEOUT);
            return parseToken(result);
        } catch (Exception e) {
            LOGGER.error("ctsy getAccessToken error:", e);
            return null;
        }
    }

    /**
     * 从返回结果中取access_token，位于顶层或data中
     */
    private static String parseToken(String result) {
        if (StringUtils.isBlank(result)) {
            return null;
        }
        JSONObject json = JSON.parseObject(result);
        if (null == json) {
            return null;
        }
        JSONObject data = json.getJSONObject("data");
        String token = null != data ? data.getString(ACCESS_TOKEN) : json.getString(ACCESS_TOKEN);
        return StringUtils.isBlank(token) ? null : token;
    }

    /**
     * 租户字段的值，没有该字段时为null
     */
    private static String getValue(DynamicObject tenant, String prop) {
        if (null == tenant.getDataEntityType().getProperties().get(prop)) {
            return null;
        }
        return tenant.getString(prop);
    }
}
