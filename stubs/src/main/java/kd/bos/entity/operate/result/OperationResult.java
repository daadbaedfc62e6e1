/*
 * Stand-in of the host platform's API: the outcome of an operation and its error messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : errors) {
            message.append(message.length() == 0 ? "" : "; ").append(info.getMessage());
        }
        return message.toString();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(String message) {
        errors.add(() -> message);
    }
}
