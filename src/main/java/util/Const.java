/*
 * Integer result codes shared by the helper protocol: 0 means success and every failure is
 * negative, covering certificates, passwords, sessions, accounts and bad requests.
 * HelperClient.verifyCertificate starts from CODE_REQ_DATA_ERROR and otherwise returns the
 * server's "ret" value, which it compares against CODE_SUCCESS.
 */
package util;

public class Const {
public static final int CODE_SUCCESS = 0;	//成功
public static final int CODE_BADCERT_EXPIRED = -1;	//证书过期
public static final int CODE_BADCERT_FUTURE = -2;	//证书未来有效
public static final int CODE_BADCERT_NOT_TRUSTED = -3;	//证书不被信任
public static final int CODE_BADCERT_REVOKED = -4;	//证书被吊销
public static final int CODE_SIGN_NOT_TRUSTED = -5;	//证书签名不可信
public static final int CODE_BADCERT = -6;	//证书格式错误
public static final int CODE_PASSWORD_EXPIRES = -7;	//密码过期
public static final int CODE_OTHER_LOGIN = -8;	//账号在其它地方登录
public static final int CODE_TOKEN_TIMEOUT = -9;	//认证过期
public static final int CODE_ALREADY_LOGIN = -10;	//账号已经登录
public static final int CODE_ACCOUNTORPASSWD_ERROR = -11;	//账号或密码错误
public static final int CODE_VPNSERVER_ERROR = -12;	//SSL VPN系统错误
public static final int CODE_NO_ROLE = -13;	//用户无角色
public static final int CODE_ACCOUNT_LOCKED = -14;	//账号已经锁定
public static final int CODE_NEEDCHANGE_PASSWD = -15;	//第一次登录，需要修改静态密码
public static final int CODE_KEY_DECRYPT = -16;  // 私钥解密错误
public static final int CODE_FP_ERROR = -17;// 指纹校验错误
public static final int CODE_DEV_BINDING_ERROR = -18;// 终端绑定失败
public static final int CODE_AUTHTYPE_NOT_ALLOW = -19;// 认证方式未允许
/**
 * Request and internal errors sit apart at -90 and -99, well below the -1 to -19 run of
 * certificate and account codes.
 */
public static final int CODE_REQ_DATA_ERROR = -90;// 请求参数不合法
public static final int CODE_INTERNAL_ERROR = -99;// 内部错误
}
