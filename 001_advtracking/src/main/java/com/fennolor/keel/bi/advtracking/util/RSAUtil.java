package com.fennolor.keel.bi.advtracking.util;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密
 *
 */
public class RSAUtil {

    // RSA非对称加密算法
    public static String RSA_ALGORITHM = "RSA";

    // 签名算法
    public static String RSA_SHA1_SIGN_ALGORITHM = "SHA1WithRSA";

    /**
     * A 1024-bit key gives 128-byte signatures and ciphertexts. With PKCS#1 padding, one
     * encryptByPrivateKey call takes at most 117 bytes (128 − 11).
     */
    private static final int KEY_SIZE =  1024;

    /**
     * 创建公钥和私钥
     *
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair createKeys() throws NoSuchAlgorithmException {
        // 为RSA算法创建一个KeyPairGenerator对象
        KeyPairGenerator keyPairGenerator = KeyPairGenerator
                .getInstance(RSA_ALGORITHM);

        // 初始化KeyPairGenerator对象,这里指定的是密钥的位数
        keyPairGenerator.initialize(KEY_SIZE);

        // 生成密钥对
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        return keyPair;
    }

    /**
     * 得到私钥
     *
     * @see KeyFactory 算法 KeyFactory 为公钥和私钥提供转换。
     * @see PKCS8EncodedKeySpec PKCS#8 标准中编码的私钥，除非这个密钥使用替代格式，否则将使用此格式。
     *
     * @param keyPair
     *            密钥对
     * @return byte[] 私钥
     */
    private static byte[] getPrivateKey(KeyPair keyPair) {
        // 直接获取私钥编码后的字节数组来还原私钥
        PrivateKey privateKey = keyPair.getPrivate();
        byte[] key = privateKey.getEncoded();
        return key;
    }

    /**
     * 得到公钥
     *
     * @see KeyFactory
     * @see java.security.spec.X509EncodedKeySpec 标准中编码的公钥，使用 X.509 标准
     *
     * @param keyPair
     *            密钥对
     * @return byte[] 公钥
     */
    private static byte[] getPublicKey(KeyPair keyPair) {
        // 直接获取公钥编码后的字节数组来还原公钥
        PublicKey publicKey = keyPair.getPublic();
        byte[] key = publicKey.getEncoded();
        return key;
    }

    /**
     * 通过私钥签名原文
     *
     * @see Signature 签名算法
     * @param data 需要签名的原文
     * @param key  私钥  Base64位编码后的私钥字符串
     * @return String  签名后的密文
     * @throws Exception
     */
    public static String signWithPrivateKey(String data, String key) throws Exception {
        // 将字符串形式的私钥重新转换为byte数组形式
        byte[] keyByte = Base64Util.decode(key);
        // 创建PKCS8标准的密钥存储
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByte);
        // RSA算法创建keyFactory
        KeyFactory keyfactory = KeyFactory.getInstance(RSA_ALGORITHM);
        // 获得PrivateKey对象
        PrivateKey privatekey = keyfactory.generatePrivate(pkcs8KeySpec);

        // 生成签名
        Signature sign = Signature.getInstance(RSA_SHA1_SIGN_ALGORITHM);
        // key must be the Base64 form of PKCS#8 private key bytes, as main prints it. Public or
        // X.509 bytes are rejected by generatePrivate.
        sign.initSign(privatekey);
        // getBytes() uses the platform default charset. A verifier must hash the same bytes, so
        // for non-ASCII text both sides need the same default.
        sign.update(data.getBytes());
        // 将加密后的签名转换为Base64位编码
        String signstr = Base64Util.encode(sign.sign());

        return signstr;
    }

    /**
     * 私钥加密
     *
     * @see Cipher Provides access to implementations of cryptographic ciphers for encryption and decryption.
     * @param data  原文
     * @param key  PKCS#8 编码的私钥
     * @return byte[]
     * @throws Exception
     */
    public static byte[] encryptByPrivateKey(byte[] data, byte[] key) throws Exception {
        // 取得私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        // Unlike signWithPrivateKey, key here is raw PKCS#8 bytes, not Base64.
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
        // 生成私钥
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        // 对数据加密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // getAlgorithm() is "RSA", so the Cipher uses the provider's default mode and padding.
        // Only the matching public key can undo the result.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        // The whole input goes through one doFinal. Input longer than the key allows throws
        // instead of being split.
        return cipher.doFinal(data);
    }

    /**
     * 使用方法
     * 1. 首先需要使用createKeys()方法生成公私钥，你可以选择将公私钥保存到其他容器如文件记事本等里面
     * 2. 可以通过签名方法signWithPrivateKey，保证经过签名后的数据不被篡改。
     * 3. 加密解密，需要使用公私钥来加解密。常见的有两种方式一种 公钥加密--私钥解密，另一种 私钥加密--公钥解密
     *
     */
    public static void main(String[] args) throws Exception {
        // Prints a fresh pair on every run and stores nothing. Both keys are printed in Base64:
        // the public key X.509-encoded, the private key PKCS#8.
        KeyPair keyPair = RSAUtil.createKeys();
        byte[] publicKey = RSAUtil.getPublicKey(keyPair);
        byte[] privateKey = RSAUtil.getPrivateKey(keyPair);

        System.out.println("公钥："+ Base64Util.encode(publicKey));
        System.out.println("私钥："+ Base64Util.encode(privateKey));
    }
}
