/*
 * Checks production quota bills when an operation runs on them, through two validators that the
 * plugin registers. ConditionDimensionValidator rejects a bill whose scene type and condition
 * value repeat another bill in the same batch or a stored bill. SupplyOrganizationValidator checks
 * the entry rows of each bill in three ways: the scene type, condition value and supply org must
 * not repeat across bills, an org may appear only once per priority, and the rates of each
 * priority must sum to 100. The static helpers map the scene type's data dimension number to the
 * header field that holds the condition value.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validator that enforces these business rules on production quota bills:
 * 1. Only one record per combination of scenario type + condition dimension value is allowed (unique constraint).
 * 2. Within a single record, a supply organization may appear only once per priority level, and the supply rates
 *    of each priority level must sum to 100.
 * 3. The combination of scenario type + condition dimension value + supply organization must not repeat across records.
 */
public class ProdQuotaUniqueValidatorPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ProdQuotaUniqueValidatorPlugin.class);
    private static final String ENTITY_KEY = "mps_prodquota_entry";
    private static final String FIELD_SCENETYPE = "scenetype";
    private static final String FIELD_PRODUCTCODE = "productcode";
    private static final String FIELD_PRODUCTMODEL = "productmodel";
    private static final String FIELD_PRODUCTSERIES = "productseries";
    private static final String FIELD_PRODUCTFAMILY = "productfamily";
    private static final String FIELD_PRODUCTLINE = "productline";
    private static final String FIELD_SUPPLYORG = "supplyorg";
    private static final String FIELD_SUPPLYRATIO = "supplyrate";
    private static final String FIELD_PRIORITY = "priority";
    private static final String MODULE_NAME = "mmc-mps-opplugin";
    private static final String DIM_MATERIAL = "bd_material";
    private static final String DIM_PRODUCTMODEL = "bd_productmodel";
    private static final String DIM_PRODUCTSERIES = "bd_productseries";
    private static final String DIM_PRODUCTFAMILY = "bd_productfamily";
    private static final String DIM_PRODUCTLINE = "bd_productline";
    private static final String STATUS_AUDITED = "C";
    private static final String STATUS_SUBMITTED = "B";
    private static final String ENABLE_YES = "1";
    private static final String FIELD_DATADIMENSION = "scenetype.datadimension";

    /**
     * Loads every field the validators read, including the entry collection and its priority, rate
     * and org columns. Without this the bills may arrive without these values.
     * ConditionDimensionValidator declares no fields of its own, so it depends on this list.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("scenetype");
        e.getFieldKeys().add("scenetype.datadimension");
        e.getFieldKeys().add("productcode");
        e.getFieldKeys().add("productmodel");
        e.getFieldKeys().add("productseries");
        e.getFieldKeys().add("productfamily");
        e.getFieldKeys().add("productline");
        e.getFieldKeys().add("mps_prodquota_entry");
        e.getFieldKeys().add("priority");
        e.getFieldKeys().add("supplyrate");
        e.getFieldKeys().add("supplyorg");
    }

    /**
     * Both validators are added for every bill in the operation. Their errors add up on the same
     * bill rather than one stopping the other.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ConditionDimensionValidator());
        e.addValidator(new SupplyOrganizationValidator());
        super.onAddValidators(e);
    }

    /**
     * Picks the header field named by the dimension number and returns its primary key as text. It
     * returns "" when that field is empty or the number is not one of the five known dimensions.
     * The dimension must not be null, since a switch on a null String throws NullPointerException,
     * so both callers check for null first.
     */
    static String getConditionDimensionValue(DynamicObject dataEntity, String dataDimension) {
        switch (dataDimension) {
            case "bd_material":
                DynamicObject productCode = dataEntity.getDynamicObject("productcode");
                return productCode != null ? productCode.getPkValue().toString() : "";
            case "bd_productmodel":
                DynamicObject productModel = dataEntity.getDynamicObject("productmodel");
                return productModel != null ? productModel.getPkValue().toString() : "";
            case "bd_productseries":
                DynamicObject productSeries = dataEntity.getDynamicObject("productseries");
                return productSeries != null ? productSeries.getPkValue().toString() : "";
            case "bd_productfamily":
                DynamicObject productFamily = dataEntity.getDynamicObject("productfamily");
                return productFamily != null ? productFamily.getPkValue().toString() : "";
            case "bd_productline":
                DynamicObject productLine = dataEntity.getDynamicObject("productline");
                return productLine != null ? productLine.getPkValue().toString() : "";
            default:
                return "";
        }
    }

    /**
     * Gives the header field key for a dimension number, for example "bd_productseries" gives
     * "productseries". Null or an unknown number gives "", and callers treat "" as no condition
     * field.
     */
    static String getConditionFieldKey(String dataDimension) {
        if (dataDimension == null) {
            return "";
        } else {
            switch (dataDimension) {
                case "bd_material":
                    return "productcode";
                case "bd_productmodel":
                    return "productmodel";
                case "bd_productseries":
                    return "productseries";
                case "bd_productfamily":
                    return "productfamily";
                case "bd_productline":
                    return "productline";
                default:
                    return "";
            }
        }
    }

    /**
     * Unlike getConditionDimensionValue, this returns the raw primary key object for use in query
     * filters. It returns null for a null or unknown dimension or an empty field, and that null
     * makes the database check be skipped.
     */
    static Object getConditionDimensionPkValue(DynamicObject dataEntity, String dataDimension) {
        if (dataDimension == null) {
            return null;
        } else {
            String fieldKey = getConditionFieldKey(dataDimension);
            if (fieldKey.isEmpty()) {
                return null;
            } else {
                DynamicObject dimValue = dataEntity.getDynamicObject(fieldKey);
                return dimValue != null ? dimValue.getPkValue() : null;
            }
        }
    }

    /**
     * Runs the three entry-level rules on each bill. Bills with no scene type or no entry rows are
     * passed over entirely.
     */
    static class SupplyOrganizationValidator extends AbstractValidator {
        /**
         * Adds the same field keys the plugin loads to whatever the base class returns, and makes
         * a new set when the base gives null.
         */
        public Set<String> preparePropertys() {
            Set<String> fields = super.preparePropertys();
            if (fields == null) {
                fields = new HashSet<>();
            }

            fields.add("scenetype");
            fields.add("scenetype.datadimension");
            fields.add("productcode");
            fields.add("productmodel");
            fields.add("productseries");
            fields.add("productfamily");
            fields.add("productline");
            fields.add("mps_prodquota_entry");
            fields.add("priority");
            fields.add("supplyrate");
            fields.add("supplyorg");
            return fields;
        }

        /**
         * Returns no entry key, so validate gets whole bills and walks their entry collection
         * itself.
         */
        public String getEntityKey() {
            return null;
        }

        public void validate() {
            // Shared by all bills in the batch. A later bill that repeats a key from an earlier
            // bill is flagged, and the first bill passes.
            Set<String> crossBillSeenKeys = new HashSet<>();
            for (ExtendedDataEntity extEntity : getDataEntities()) {
                DynamicObject dataEntity = extEntity.getDataEntity();
                DynamicObject sceneType = dataEntity.getDynamicObject(FIELD_SCENETYPE);
                if (sceneType == null) {
                    continue;
                }

                DynamicObjectCollection entryCollection =
                        dataEntity.getDynamicObjectCollection(ENTITY_KEY);
                if (entryCollection == null || entryCollection.isEmpty()) {
                    continue;
                }

                // The cross-bill check needs the scene type's data dimension and its number.
                // Without them only the per-bill checks below run.
                DynamicObject dataDimObj = sceneType.getDynamicObject("datadimension");
                if (dataDimObj != null) {
                    String dataDimension = dataDimObj.getString("number");
                    if (dataDimension != null) {
                        String conditionValue = getConditionDimensionValue(
                                dataEntity, dataDimension);
                        validateCrossBillSupplyOrgUniqueness(
                                sceneType, dataDimension, conditionValue, entryCollection,
                                extEntity, crossBillSeenKeys);
                    }
                }

                // These two run whatever the cross-bill check found, so one bill can collect
                // several messages.
                validateSupplyOrgUniqueness(entryCollection, extEntity);
                validateSupplyRatioTotal(entryCollection, extEntity);
            }
        }

        /**
         * Builds a key for each entry row that has a supply org and checks it first against keys
         * already seen in this batch, then against stored bills. It stops at the first duplicate,
         * so a bill gets at most one message from here.
         */
        private void validateCrossBillSupplyOrgUniqueness(DynamicObject sceneType,
                String dataDimension, String conditionValue,
                DynamicObjectCollection entryCollection,
                ExtendedDataEntity extEntity, Set<String> crossBillSeenKeys) {
            Object sceneTypeId = sceneType.getPkValue();
            Object conditionPkValue = getConditionDimensionPkValue(
                    extEntity.getDataEntity(), dataDimension);

            Set<String> ownKeys = new HashSet<>();
            for (DynamicObject entry : entryCollection) {
                DynamicObject supplyOrg = entry.getDynamicObject("supplyorg");
                if (supplyOrg == null) {
                    continue;
                }
                Object supplyOrgId = supplyOrg.getPkValue();
                // For example, scene type 1001, condition value "2002" and org 3003 give
                // "1001|2002|3003". The priority is not part of the key; a key this bill already
                // gave, such as one org under two priorities, is passed over here.
                String uniqueKey = sceneTypeId + "|" + conditionValue + "|" + supplyOrgId;
                if (!ownKeys.add(uniqueKey)) {
                    continue;
                }
                if (!crossBillSeenKeys.add(uniqueKey)) {
                    String msg = ResManager.loadKDString(
                            "相同场景类型、条件维度和供应组织的数据不能重复",
                            "SupplyOrganizationValidator_CrossBillDuplicate",
                            "mmc-mps-opplugin");
                    addErrorMessage(extEntity, msg);
                    logger.warn(
                            "Cross-bill supply org validation failed (in-memory): sceneType={}, conditionValue={}, supplyOrgId={}",
                            sceneTypeId, conditionValue, supplyOrgId);
                    return;
                }
                // A separate query runs for each entry row that has an org, so a bill with many
                // rows makes many queries.
                if (!isSupplyOrgUniqueInDatabase(sceneType, dataDimension, conditionPkValue,
                        supplyOrgId, extEntity)) {
                    String msg = ResManager.loadKDString(
                            "相同场景类型、条件维度和供应组织的数据不能重复",
                            "SupplyOrganizationValidator_DbDuplicate",
                            "mmc-mps-opplugin");
                    addErrorMessage(extEntity, msg);
                    logger.warn(
                            "Cross-bill supply org validation failed (DB): sceneType={}, conditionValue={}, supplyOrgId={}",
                            sceneTypeId, conditionValue, supplyOrgId);
                    return;
                }
            }
        }

        /**
         * Returns true when no stored bill with status STATUS_AUDITED or STATUS_SUBMITTED,
         * enabled, has the same scene type and condition value and has the org on any entry row. A
         * null condition key or an unknown dimension counts as unique without a query.
         */
        private boolean isSupplyOrgUniqueInDatabase(DynamicObject sceneType,
                String dataDimension, Object conditionPkValue, Object supplyOrgId,
                ExtendedDataEntity extEntity) {
            if (conditionPkValue == null || dataDimension == null) {
                return true;
            }
            String conditionFieldKey = getConditionFieldKey(dataDimension);
            if (conditionFieldKey.isEmpty()) {
                return true;
            }

            Object currentId = extEntity.getDataEntity().getPkValue();
            List<QFilter> filters = new ArrayList<>(6);
            filters.add(new QFilter(FIELD_SCENETYPE, "=", sceneType.getPkValue()));
            filters.add(new QFilter(conditionFieldKey, "=", conditionPkValue));
            // Filtering on the entry field matches a bill if any one of its rows has this org.
            filters.add(new QFilter("mps_prodquota_entry.supplyorg", "=", supplyOrgId));
            // The status filter is an OR of the two values, and it is ANDed with the other
            // filters.
            filters.add(new QFilter("status", "=", STATUS_AUDITED)
                    .or(new QFilter("status", "=", STATUS_SUBMITTED)));
            filters.add(new QFilter("enable", "=", ENABLE_YES));
            // Leaves out the current bill so that saving it again does not match itself. A null or
            // "0" id adds no exclusion, so every matching stored bill counts.
            if (currentId != null && !"0".equals(currentId.toString())) {
                filters.add(new QFilter("id", "!=", currentId));
            }

            DynamicObjectCollection existingData = QueryServiceHelper.query(
                    "mps_prodquota", "id", filters.toArray(new QFilter[0]));
            return existingData == null || existingData.isEmpty();
        }

        /**
         * Groups org ids by priority and flags the first org that appears twice under the same
         * priority. It returns after the first duplicate, so further duplicates give no extra
         * message. Rows without an org are skipped.
         */
        private void validateSupplyOrgUniqueness(DynamicObjectCollection entryCollection,
                ExtendedDataEntity extEntity) {
            Map<Integer, Set<Object>> priorityOrgMap = new HashMap<>(entryCollection.size());
            for (DynamicObject entry : entryCollection) {
                DynamicObject supplyOrg = entry.getDynamicObject("supplyorg");
                if (supplyOrg == null) {
                    continue;
                }
                int priority = entry.getInt("priority");
                Object orgId = supplyOrg.getPkValue();
                // The same org under different priorities goes into different sets, so for example
                // org 5 at priority 1 and at priority 2 passes.
                Set<Object> orgSet = priorityOrgMap.computeIfAbsent(priority, k -> new HashSet<>(4));
                if (!orgSet.add(orgId)) {
                    String msg = ResManager.loadKDString(
                            "同一优先级下供应组织不能重复",
                            "SupplyOrganizationValidator_DuplicateOrg",
                            "mmc-mps-opplugin");
                    addErrorMessage(extEntity, msg);
                    logger.warn(
                            "Supply organization validation failed: duplicate org, orgId={}, priority={}",
                            orgId, priority);
                    return;
                }
            }
        }

        /**
         * Sums the rates of each priority over all entry rows, including rows without an org, and
         * flags each priority whose sum is not 100. Unlike the org check, it gives one message for
         * every failing priority.
         */
        private void validateSupplyRatioTotal(DynamicObjectCollection entryCollection,
                ExtendedDataEntity extEntity) {
            Map<Integer, BigDecimal> priorityRateSum = new LinkedHashMap<>(entryCollection.size());
            for (DynamicObject entry : entryCollection) {
                int priority = entry.getInt("priority");
                BigDecimal ratio = entry.getBigDecimal("supplyrate");
                // A null rate adds zero. The LinkedHashMap keeps the order in which priorities
                // first appear, so messages come out in row order.
                priorityRateSum.merge(priority, ratio != null ? ratio : BigDecimal.ZERO, BigDecimal::add);
            }

            BigDecimal hundred = new BigDecimal("100");
            for (Map.Entry<Integer, BigDecimal> sumEntry : priorityRateSum.entrySet()) {
                // compareTo ignores scale, so 100.00 passes. Rows at priority 1 with 60 and 40
                // pass, and rows at priority 2 with 50 and 30 sum to 80 and fail.
                if (sumEntry.getValue().compareTo(hundred) != 0) {
                    String template = ResManager.loadKDString(
                            "优先级%d的供应比例之和必须为100,当前合计为%s",
                            "SupplyOrganizationValidator_InvalidRatio",
                            "mmc-mps-opplugin");
                    // The template takes the priority as %d and the sum as plain text, for example
                    // priority 2 and "80".
                    String msg = String.format(template, sumEntry.getKey(), sumEntry.getValue().toPlainString());
                    addErrorMessage(extEntity, msg);
                    logger.warn(
                            "Supply ratio validation failed: priority={}, sum={}, expected 100",
                            sumEntry.getKey(), sumEntry.getValue());
                }
            }
        }
    }

    /**
     * Enforces one bill per scene type and condition value, both within the batch and against
     * stored bills.
     */
    static class ConditionDimensionValidator extends AbstractValidator {
        public String getEntityKey() {
            return null;
        }

        /**
         * Skips bills with no scene type, no data dimension or no dimension number. For the rest,
         * both the in-memory and the database check run, so one bill may get two messages.
         */
        public void validate() {
            // Shared across the whole batch, so the second bill with the same key is the one
            // flagged.
            Set<String> seenConditionDims = new HashSet<>();
            for (ExtendedDataEntity extEntity : getDataEntities()) {
                DynamicObject dataEntity = extEntity.getDataEntity();
                DynamicObject sceneType = dataEntity.getDynamicObject(FIELD_SCENETYPE);
                if (sceneType == null) {
                    continue;
                }
                DynamicObject dataDimObj = sceneType.getDynamicObject("datadimension");
                if (dataDimObj == null) {
                    continue;
                }
                String dataDimension = dataDimObj.getString("number");
                if (dataDimension == null) {
                    continue;
                }
                String conditionValue = getConditionDimensionValue(
                        dataEntity, dataDimension);

                // An empty condition field gives "" as the value, so two bills of the same scene
                // type and dimension that both leave it empty share a key.
                String uniqueKey = buildConditionUniqueKey(sceneType, dataDimension, conditionValue);
                checkDuplicateInMemory(uniqueKey, extEntity, seenConditionDims);
                checkDuplicateInDatabase(sceneType, dataDimension, conditionValue, extEntity);
            }
        }

        /**
         * The key includes the dimension number, for example "1001|bd_material|2002".
         */
        private String buildConditionUniqueKey(DynamicObject sceneType,
                String dataDimension, String conditionValue) {
            return sceneType.getPkValue() + "|" + dataDimension + "|" + conditionValue;
        }

        private void checkDuplicateInMemory(String uniqueKey, ExtendedDataEntity extEntity,
                Set<String> seenConditionDims) {
            if (!seenConditionDims.add(uniqueKey)) {
                String msg = ResManager.loadKDString(
                        "相同场景类型中条件维度值完全相同的数据不能重复",
                        "ConditionDimensionValidator_Duplicate",
                        "mmc-mps-opplugin");
                addErrorMessage(extEntity, msg);
                logger.warn(
                        "Condition dimension validation failed: duplicate found, uniqueKey={}",
                        uniqueKey);
            }
        }

        private void checkDuplicateInDatabase(DynamicObject sceneType, String dataDimension,
                String conditionValue, ExtendedDataEntity extEntity) {
            if (!isUniqueInDatabase(sceneType, dataDimension, conditionValue, extEntity)) {
                String msg = ResManager.loadKDString(
                        "相同场景类型中条件维度值完全相同的数据不能重复",
                        "ConditionDimensionValidator_DbDuplicate",
                        "mmc-mps-opplugin");
                addErrorMessage(extEntity, msg);
            }
        }

        /**
         * Loads id and the condition field of every stored bill with this scene type, status
         * STATUS_AUDITED or STATUS_SUBMITTED, and enabled, then compares the condition values in
         * memory. It returns false on the first bill whose value equals conditionValue and that is
         * not the current bill.
         */
        private boolean isUniqueInDatabase(DynamicObject sceneType, String dataDimension,
                String conditionValue, ExtendedDataEntity currentEntity) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(FIELD_SCENETYPE, "=", sceneType.getPkValue()));
            filters.add(new QFilter("status", "=", STATUS_AUDITED)
                    .or(new QFilter("status", "=", STATUS_SUBMITTED)));
            filters.add(new QFilter("enable", "=", ENABLE_YES));

            // The condition value is not part of the filter, so the result holds all active bills
            // of the scene type.
            DynamicObjectCollection existingData = QueryServiceHelper.query("mps_prodquota",
                    "id," + getConditionFieldKey(dataDimension),
                    filters.toArray(new QFilter[0]));

            if (existingData == null || existingData.isEmpty()) {
                return true;
            }

            String conditionFieldKey = getConditionFieldKey(dataDimension);
            for (DynamicObject obj : existingData) {
                String existingConditionValue = obj.getString(conditionFieldKey);
                // A null stored value is treated as "", so it matches an empty value on the
                // current bill. A bill is skipped only when its primary key equals the current
                // bill's key.
                if (conditionValue.equals(existingConditionValue != null ? existingConditionValue : "")
                        && (currentEntity == null || !obj.getPkValue().equals(currentEntity.getDataEntity().getPkValue()))) {
                    return false;
                }
            }

            return true;
        }
    }
}
