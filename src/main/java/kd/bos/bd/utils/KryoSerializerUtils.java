package kd.bos.bd.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.roaringbitmap.RoaringBitmap;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * 组织位图的序列化：
 * <ul>
 *     <li>数据库(&lt;alias&gt;_bit.FDATA、t_bd_solidify_msg.fbitdata)：位图本身；</li>
 *     <li>缓存：组织id加位图，反序列化后以组织id为key。</li>
 * </ul>
 * 位图以Kryo写出：长度(变长int)加RoaringBitmap的可移植格式。Kryo实例非线程安全，每个线程一个。
 */
public class KryoSerializerUtils {

    private static final Log LOGGER = LogFactory.getLog(KryoSerializerUtils.class);

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(KryoSerializerUtils::createKryo);

    private static Kryo createKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(true);
        kryo.register(RoaringBitmap.class, new RoaringBitmapSerializer());
        return kryo;
    }

    /**
     * 位图序列化，为空时写出空位图(位图表的FDATA不能为空)
     *
     * @param bitmap 位图
     * @return 字节数组
     */
    public static byte[] serRoaringBitmap(RoaringBitmap bitmap) {
        Output output = new Output(256, -1);
        KRYO.get().writeObject(output, null == bitmap ? new RoaringBitmap() : bitmap);
        return output.toBytes();
    }

    /**
     * 位图反序列化
     *
     * @param bytes 字节数组
     * @return 位图；为空时返回空位图，数据损坏时返回null
     */
    public static RoaringBitmap desRoaringBitmapByteArr(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return new RoaringBitmap();
        }
        try (Input input = new Input(bytes)) {
            return KRYO.get().readObject(input, RoaringBitmap.class);
        } catch (KryoException e) {
            LOGGER.error("反序列化位图失败", e);
            return null;
        }
    }

    /**
     * 缓存序列化：组织id加位图
     *
     * @param useRelBit 组织位图
     * @return 字节数组
     */
    public static byte[] cacheSerializer(BaseDataUseRelBit useRelBit) {
        Output output = new Output(256, -1);
        Kryo kryo = KRYO.get();
        kryo.writeObjectOrNull(output, useRelBit.getOrgId(), Long.class);
        kryo.writeObjectOrNull(output, useRelBit.getBit(), RoaringBitmap.class);
        return output.toBytes();
    }

    /**
     * 缓存反序列化
     *
     * @param bytes 字节数组
     * @return 组织位图；数据为空、损坏或没有组织id时返回null
     */
    public static BaseDataUseRelBit cacheDeserializer(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        try (Input input = new Input(bytes)) {
            Kryo kryo = KRYO.get();
            Long orgId = kryo.readObjectOrNull(input, Long.class);
            if (null == orgId) {
                return null;
            }
            BaseDataUseRelBit useRelBit = new BaseDataUseRelBit();
            useRelBit.setOrgId(orgId);
            useRelBit.setBit(kryo.readObjectOrNull(input, RoaringBitmap.class));
            return useRelBit;
        } catch (KryoException e) {
            LOGGER.error("反序列化缓存位图失败", e);
            return null;
        }
    }

    /**
     * RoaringBitmap的Kryo序列化器：长度加可移植格式
     */
    private static final class RoaringBitmapSerializer extends Serializer<RoaringBitmap> {

        @Override
        public void write(Kryo kryo, Output output, RoaringBitmap bitmap) {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.serializedSizeInBytes());
            bitmap.serialize(buffer);
            output.writeVarInt(buffer.capacity(), true);
            output.writeBytes(buffer.array());
        }

        @Override
        public RoaringBitmap read(Kryo kryo, Input input, Class<? extends RoaringBitmap> type) {
            int size = input.readVarInt(true);
            if (size > input.limit() - input.position()) {
                throw new KryoException("bitmap data is truncated");
            }
            byte[] bytes = input.readBytes(size);
            RoaringBitmap bitmap = new RoaringBitmap();
            try {
                bitmap.deserialize(ByteBuffer.wrap(bytes));
            } catch (IOException | RuntimeException e) {
                throw new KryoException(e);
            }
            return bitmap;
        }
    }
}
