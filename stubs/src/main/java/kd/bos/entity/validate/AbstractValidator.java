// Stand-in for the host platform: base of an operation validator; it reports failures per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** The caller sets data entities, entity key, operation key and option, calls validate(), then reads getMessages(). */
public abstract class AbstractValidator {

    /** One reported message; error = false for a plain message. */
    public record ValidationMessage(ExtendedDataEntity dataEntity, String message, boolean error) {
    }

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    private OperateOption option;
    private final List<ValidationMessage> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new ValidationMessage(dataEntity, message, true));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new ValidationMessage(dataEntity, message, false));
    }

    /** Everything reported so far, in order. */
    public List<ValidationMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public boolean hasErrors() {
        return messages.stream().anyMatch(ValidationMessage::error);
    }
}
