/*
 * Caches string data in one shared distributed sessionless cache region, grouping keys under a
 * domainflag type so a whole group can be read or cleared together. Each call looks the region up
 * again from CacheFactory, so the singleton holds no state. zip and unzip are static helpers that
 * turn a string into gzip-compressed Base64 text and back, so large values can be stored as
 * compact strings.
 */
package kd.mmc.mds.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.commons.codec.binary.Base64;

public class MDSCacheManager {

    /**
     * Created eagerly at class load. With no fields, it can be shared by all callers.
     */
    private static final MDSCacheManager _INST = new MDSCacheManager();

    public static MDSCacheManager getInst() {
        return _INST;
    }

    /**
     * Stores one key under the domain, passing -1 as the timeout, as every put here does.
     */
    public void putData(String domainflag, String cacheKey, String cacheValue) {
        CacheFactory fac = CacheFactory.getCommonCacheFactory();

        DistributeSessionlessCache cache = fac.getDistributeSessionlessCache("mmc_fmm_mds_region");

        cache.put(domainflag, cacheKey, cacheValue, -1);
    }

    public void putData(String domainflag, Map<String, String> keyValues) {
        CacheFactory fac = CacheFactory.getCommonCacheFactory();
        DistributeSessionlessCache cache = fac.getDistributeSessionlessCache("mmc_fmm_mds_region");
        cache.put(domainflag, keyValues, -1);
    }

    public String getData(String domainflag, String cacheKey) {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc_fmm_mds_region");

        return (String)cache.get(domainflag, cacheKey);

    }

    /**
     * Returns every key/value pair stored under the domain.
     */
    public Map<String, String> getData(String domainflag) {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc_fmm_mds_region");

        return cache.getAll(domainflag);

    }

    /**
     * Drops the whole domain group at once, whereas the overload below removes only the listed
     * keys.
     */
    public void clearData(String domainflag) {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc_fmm_mds_region");

        cache.removeType(domainflag);
    }

    public void clearData(String domainflag, String[] key) {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc_fmm_mds_region");

        cache.remove(domainflag, key);
    }

    /**
     * Null or empty input is returned unchanged. getBytes uses the platform default charset, and
     * unzip decodes with the default charset too, so both ends must run with the same one.
     * IOException is rethrown as a KDBizException with code ZIP_SERIALIZE_DATAS_FAILED.
     */
    public static String zip(String primStr) {
        if (primStr != null && primStr.length() != 0)
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(); GZIPOutputStream gzip = new GZIPOutputStream(out);) {
                gzip.write(primStr.getBytes());
                // finish writes the gzip trailer now. The streams only close after the return
                // value has been computed, so without it the Base64 text would hold an incomplete
                // stream.
                gzip.finish();
                return Base64.encodeBase64String(out.toByteArray());
            } catch (IOException e) {
                throw new KDBizException(
                    new ErrorCode("ZIP_SERIALIZE_DATAS_FAILED", String.format("msg: %s", new Object[] {e.getMessage()})),
                    new Object[0]);
            }
        return primStr;
    }

    /**
     * Reverses zip: Base64-decode, then gunzip in 1 KB reads until end of stream. Null gives null.
     * An empty string decodes to no bytes, so the gzip header read fails and the call throws
     * KDBizException (UNZIP_SERIALIZE_DATAS_FAILED) rather than returning "". Any input that is
     * not valid gzip fails the same way.
     */
    public static String unzip(String compressedStr) {
        if (compressedStr == null)
            return null;

        byte[] compressed = Base64.decodeBase64(compressedStr);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(compressed);
            GZIPInputStream ginzip = new GZIPInputStream(in);) {
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = ginzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            return out.toString();
        } catch (IOException e) {
            throw new KDBizException(
                new ErrorCode("UNZIP_SERIALIZE_DATAS_FAILED", String.format("msg: %s", new Object[] {e.getMessage()})),
                new Object[0]);
        }
    }
}
