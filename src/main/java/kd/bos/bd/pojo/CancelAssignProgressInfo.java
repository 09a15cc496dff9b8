/*
 * Tracks the percentage shown while an assignment is being cancelled, with the work split into
 * pages. segment is the fraction of the total that each page covers. incr moves the percentage a
 * random, shrinking step toward the end of the current page, and complete reports completion.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;
import java.security.SecureRandom;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CancelAssignProgressInfo implements Serializable {

    /**
     * 最大进度数
     */
    private final static int MAX = 99;
    /**
     * 每次增进占比小
     */
    private final static double DEFAULT_INCR_FACTOR = 0.2;

    /**
     * 当前百分比
     */
    private int currPercentage;

    /**
     * 当前页码
     */
    private int pageNo;

    /**
     * 每页百分比
     */
    private double segment;

    /**
     * 是否完成
     */
    private boolean finish;

    public CancelAssignProgressInfo() {
    }

    /**
     * The no-argument constructor leaves segment at 0, which makes the target 0, so incr never
     * advances until a segment is set.
     */
    public CancelAssignProgressInfo(double segment) {
        this.segment = segment;
    }

    /**
     * 增进百分比
     *
     * @return boolean
     */
    public boolean incr() {
        // Skips about half of the calls at random, so the progress creeps forward unevenly.
        if (!new SecureRandom().nextBoolean()) {
            return false;
        }
        int targetNo = pageNo + 1;
        // The target is the end of the current page, capped at 100. For example, segment 0.25 and
        // pageNo 0 give 25.
        int target = (int) Math.min(targetNo * segment * 100, 100);
        int sub = target - currPercentage;
        // A step is 20% of the gap, but at least 1. With currPercentage 0 and target 25 the step
        // is 5, and the next step is 4.
        int incr = Math.max((int) (sub * DEFAULT_INCR_FACTOR), 1);
        int newPercentage = currPercentage + incr;
        // currPercentage always stays below the page target. At 24 with target 25, the step of 1
        // would reach 25, so the call returns false.
        if (newPercentage > MAX || newPercentage >= target) {
            return false;
        }
        currPercentage = newPercentage;
        return true;
    }

    /**
     * 是否已完成
     *
     * @return boolean
     */
    public boolean complete() {
        // incr stops at 99, so 100 comes only from setCurrPercentage. Otherwise completion depends
        // on the finish flag.
        return currPercentage == 100 || finish;
    }

    public int getCurrPercentage() {
        return currPercentage;
    }

    public void setCurrPercentage(int currPercentage) {
        this.currPercentage = currPercentage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public double getSegment() {
        return segment;
    }

    public void setSegment(double segment) {
        this.segment = segment;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
