/*
 * The example, playing the host's part: loads a data file into the stand-in's store, runs the
 * operations in turn on the named records, prints each outcome with the result's messages, then
 * prints every record.
 *
 * Usage: <data.json> <entity> <op>[,<op>...] <id>[,<id>...]
 */
package kd.bos.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: <data.json> <entity> <op>[,<op>...] <id>[,<id>...]");
            System.exit(2);
        }
        MemoryStore.seed(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        String entity = args[1];
        Object[] ids = args[3].split(",");
        for (String op : args[2].split(",")) {
            DynamicObject[] records = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
            if (records.length != ids.length) {
                System.out.println(op + ": " + (ids.length - records.length) + " of the ids name no " + entity + " record");
            }
            OperationResult result = OperationServiceHelper.executeOperate(op, entity, records, OperateOption.create());
            System.out.println(op + ": " + (result.isSuccess() ? "ok" : "failed"));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("  " + info.getMessage());
            }
        }
        System.out.println(MemoryStore.dump());
    }
}
