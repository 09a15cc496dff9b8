package kd.bos.bd.utils;

import java.util.StringJoiner;
import java.util.stream.Stream;

/**
 * 字段属性工具
 */
public class FieldPropUtils {

    /**
     * 拼接查询字段，如("id", "number", "name")得到"id,number,name"
     *
     * @param props 字段
     * @return 以逗号分隔的查询字段，没有字段时为空串
     */
    public static String getSelectField(String... props) {
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }
}
