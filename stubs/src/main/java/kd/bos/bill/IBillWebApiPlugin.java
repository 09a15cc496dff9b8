// Stand-in for the host platform: marks a class whose annotated methods the open API serves.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
