// Stand-in for the host platform: how a form is to be opened (the open style of a FormShowParameter).
package kd.bos.form;

public class StandInOpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
