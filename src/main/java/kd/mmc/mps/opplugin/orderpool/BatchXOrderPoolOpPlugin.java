/*
 * Keeps mps_xorderpoolmodel change records in step with a batch change bill once each operation's
 * transaction ends. On save, each entry row's xsbillid names a source order in mps_orderpoolmodel,
 * and one change record per source order is created or refreshed: source fields are copied, then
 * the row's own date and quantity values are laid over them. On submit, unsubmit, audit, unaudit
 * and bizvalid, the records linked through batchxbillid get the same operation, so the batch bill
 * must have been saved first or the call fails. On bizvalid, source orders on rows whose
 * changemethod is cancel are also set to status E. Records are tied to the batch bill by
 * batchxbillid and to their source order by sourcebillid; both the save and the sync paths query
 * on these two keys.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.cache.ManustrConfigCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量变更单操作插件：生成并同步订单履约变更模型单 (mps_xorderpoolmodel)。
 *
 * <ul>
 *   <li><b>保存操作后</b>：按明细行中的源订单（mps_orderpoolmodel）ID，
 *       为当前批量变更单生成或更新 mps_xorderpoolmodel 草稿记录</li>
 *   <li><b>提交/撤销/审核/反审核/生效操作后</b>：查找关联的 mps_xorderpoolmodel 单据并执行同名操作</li>
 *   <li><b>生效操作后</b>：将 changemethod=cancel 的明细行对应的源订单 billstatus 更新为"已取消(E)"</li>
 * </ul>
 */

public class BatchXOrderPoolOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Info lines trace each phase with counts and ids, and warn lines report fields skipped
     * because the target or entry type lacks them.
     */
    private static final Log log = LogFactory.getLog(BatchXOrderPoolOpPlugin.class);

    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Every record of this entity written here carries batchxbillid and sourcebillid, which later
     * lookups filter and key on.
     */
    private static final String XBILL_ENTITY = "mps_xorderpoolmodel";
    private static final String SRC_ENTITY = "mps_orderpoolmodel";

    /** 源订单模型（mps_orderpoolmodel）字段集合，用于精确加载 */
    private static final String SRC_LOAD_FIELDS =
            "billno,material,materialname,reqorg,supplyorg,bizdate,"
            + "orderno,orderseq,lot,priority,ordertype,reqtype,orderstatus,"
            + "configuredcode,auxiliaryattribute,tracknumber,materialversion,orderqty,"
            + "reqshipdate,expectshipdate,actshipdate,reqsbmtdate,expectsbmtdate,actsbmtdate,deliverleadtime,"
            + "projectcode,wbscode,planworkcenter,planstartdate,planfinishdate,salesman,"
            + "srcbillentity,srcbillid,srcbillentryid";

    /**
     * 源订单 → xbill 复制字段列表。
     * <p>
     * 创建人/修改人、创建/修改时间、变更时间等不在此复制，在逐一构造 XBill 时赋值。
     */
    private static final String[] COPY_FIELDS = {
            "material",                    // 物料
            "reqorg",                      // 需求组织
            "supplyorg",                   // 供应组织
            "bizdate",                     // 业务日期
            "orderno",                     // 订单编号
            "orderseq",                    // 订单行号
            "lot",                         // 订单批次号
            "priority",                    // 优先级
            "ordertype",                   // 订单类型
            "reqtype",                     // 需求类型
            "orderstatus",                 // 订单状态
            "configuredcode",
            "auxiliaryattribute",          // 辅助属性
            "tracknumber",                 // 跟踪号
            "materialversion",             // 物料版本
            "orderqty",                    // 订单数量
            "reqshipdate",                 // 需求发货日期
            "expectshipdate",              // 预计保障发货日期
            "actshipdate",                 // 实际发货日期
            "reqsbmtdate",                 // 需求提交物料日期
            "expectsbmtdate",              // 预计保障提交物料日期
            "actsbmtdate",                 // 实际提交物料日期
            "deliverleadtime",             // 交货提前期
            "projectcode",                 // 项目编码
            "wbscode",                     // WBS编码
            "planworkcenter",              // 工作中心
            "planstartdate",               // 计划开工
            "planfinishdate",              // 计划完工
            "salesman",                    // 业务员
            "srcbillentity",
            "srcbillid",
            "srcbillentryid"
    };

    /** 基础资料字段集合 —— 复制时取引用对象的 DynamicObject.getPkValue() */
    private static final Set<String> BASE_DATA_FIELDS = new HashSet<>(Arrays.asList(
            "material", "reqorg", "supplyorg", "ordertype", "reqtype",
            "orderstatus", "configuredcode", "tracknumber", "materialversion",
            "projectcode", "wbscode", "planworkcenter", "salesman", "srcbillentity"
    ));

    /** 批量变更单明细行中需要覆盖写入 XBill 的字段 */
    private static final String[] ENTRY_OVERRIDE_FIELDS = {
            "orderqty", "reqshipdate", "expectshipdate", "actshipdate",
            "reqsbmtdate", "expectsbmtdate", "actsbmtdate"
    };

    // ==================== 事件处理 ====================

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Declares every field the later handlers read from the batch bill, so they are present on
        // the entities passed to endOperationTransaction.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("entryentity.xsbillid");
        e.getFieldKeys().add("entryentity.changemethod");
        // The override fields are read per entry row by safeGetField in handleSave and written
        // over the copied source values.
        for (String f : ENTRY_OVERRIDE_FIELDS) {
            e.getFieldKeys().add("entryentity." + f);
        }
        // Adds the entry collection itself alongside its sub-fields, which all handlers iterate.
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first, so the work below sees the bills as the operation left
        // them.
        super.endOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        // With no data entities there is nothing to link, so the method returns without touching
        // any records.
        if (bills == null || bills.length == 0) {
            return;
        }

        String opKey = e.getOperationKey();
        log.info("BatchXOrderPoolOpPlugin.endOperationTransaction opKey={}, billsCount={}", opKey, bills.length);

        try {
            // ====== 保存操作：生成/更新 XBill 草稿记录 ======
            if ("save".equals(opKey)) {
                // Save only builds or refreshes the draft records, and it never runs an operation
                // on them.
                handleSave(bills);
            }
            // ====== 提交/撤销/审核/反审核/生效：同步操作到关联的 XBill 单据 ======
            else if (isSyncOperation(opKey)) {
                // The else-if keeps save out of the sync branch, and any key not listed in
                // isSyncOperation does nothing here.
                handleSyncOperation(bills, opKey);
            }

            // ====== 生效后：对 cancel 方式的变更，将订单履约单更新为"已取消" ======
            if (isCancelRelevantOp(opKey)) {
                // This check sits outside the if/else, so bizvalid runs both branches in order,
                // and the cancel flow starts only after the sync step returned without throwing.
                handleCancelFlow(bills);
            }
        } catch (KDBizException bizEx) {
            // KDBizException 直接重新抛出，不做包装 —— 保留原始错误消息
            throw bizEx;
        } catch (Exception ex) {
            // Any failure that is not already a KDBizException is logged with its stack and
            // rethrown as a KDBizException carrying a localized message.
            log.error("BatchXOrderPoolOpPlugin 执行失败 opKey=" + opKey, ex);
            String template = ResManager.loadKDString(
                    "批量变更单操作同步失败：%s",
                    "BatchXOrderPoolOpPlugin_0",
                    "mmc-mps-opplugin"
            );
            // For example, an exception with a null message gives the detail
            // "NullPointerException" from its simple class name.
            String detail = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new KDBizException(String.format(template, detail));
        }
    }

    // ==================== 操作类型判断 ====================

    /**
     * 判断是否需要同步到 XBill 的操作（提交/撤销/审核/反审核/生效）。
     * 保存操作不走此分支，由 handleSave 生成/更新草稿记录。
     */
    private boolean isSyncOperation(String opKey) {
        // These keys must match the operation keys of mps_xorderpoolmodel, because
        // handleSyncOperation passes opKey to it unchanged.
        return "submit".equals(opKey)
                || "unsubmit".equals(opKey)
                || "audit".equals(opKey)
                || "unaudit".equals(opKey)
                || "bizvalid".equals(opKey);
    }

    /**
     * 是否需要处理取消流程 —— 仅在生效（bizvalid）时处理。
     */
    private boolean isCancelRelevantOp(String opKey) {
        // Only bizvalid cancels source orders, so submit or audit leave source order status as it
        // is.
        return "bizvalid".equals(opKey);
    }

    // ==================== 保存操作 ====================

    /**
     * 保存操作后的核心逻辑。
     * <ol>
     *   <li>从批量变更单提取明细行中涉及的源订单 ID（mps_orderpoolmodel.id）</li>
     *   <li>从源订单模型（mps_orderpoolmodel）一次性批量加载所有涉及的源订单数据</li>
     *   <li>一次性批量查询当前批量单已有的 xbill 记录，构建 sourcebillid → xbill 映射</li>
     *   <li>遍历批量变更单中出现的每条源订单，若查到已有 xbill 则更新，否则新建</li>
     *   <li>将 XBill 草稿一次性批量保存到 mps_xorderpoolmodel</li>
     * </ol>
     */
    private void handleSave(DynamicObject[] bills) {
        // Metadata is fetched once per call and reused to reload the full existing record for each
        // match.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(XBILL_ENTITY);
        // Called before any record is built or saved, so it covers the whole batch save below.
        suppressManustrConfigValidation(XBILL_ENTITY);

        for (DynamicObject bill : bills) {
            // The cast assumes a Long primary key on the batch bill.
            Long batchBillId = (Long) bill.getPkValue();
            String batchBillNo = bill.getString("billno");

            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
            // A bill with no entry rows is skipped, and records an earlier save made for it are
            // left as they are.
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            // 构建 entry 序号映射：srcBillId(=xsbillid) → entrySeq(明细行序号，从1开始)
            // 用于生成 changebillno = billno_序号
            Map<Long, Integer> entrySeqMap = buildEntrySeqMap(bill);

            // 构建 srcBillId → 批量变更单明细行 的映射（用于复制用户填写的覆盖字段）
            Map<Long, DynamicObject> entryBySrcBillId = buildEntryBySrcBillId(bill);

            // 从明细行提取源订单 ID 列表
            List<Long> srcBillIds = new ArrayList<>(entrySeqMap.keySet());
            // Rows whose xsbillid is null or 0 give no keys, so a bill made only of such rows is
            // skipped.
            if (srcBillIds.isEmpty()) {
                continue;
            }

            // ① 一次性批量加载源订单数据
            Map<Long, DynamicObject> srcBillMap = loadSrcBills(srcBillIds);

            // ② 一次性批量查询已有 xbill，构建 sourcebillid → xbill 映射
            Map<Long, DynamicObject> existingXBillMap = loadExistingXBills(batchBillId);

            // ③ 构建/更新 XBill 草稿（字段复制 + 明细关联 + 用户填写的覆盖字段）
            Long orgId = RequestContext.get().getOrgId();
            // Org and user come from the request context, and one timestamp is shared by every
            // record built for this bill.
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            String changeReason = bill.getString("changereason");
            List<DynamicObject> saveList = new ArrayList<>(srcBillIds.size());

            for (Long srcBillId : srcBillIds) {
                DynamicObject srcBill = srcBillMap.get(srcBillId);
                // A source id with no loaded row gets no record, and the skip happens silently.
                if (srcBill == null) {
                    continue;
                }

                // Matching uses only this batch bill's records, so the same source order in
                // another batch bill gets its own record.
                DynamicObject xBill = existingXBillMap.get(srcBillId);
                boolean isNew = (xBill == null);
                if (isNew) {
                    // Existing matches are reloaded whole because loadExistingXBills fetched only
                    // sourcebillid and batchxbillid.
                    xBill = BusinessDataServiceHelper.newDynamicObject(XBILL_ENTITY);
                } else {
                    // 已有记录只查询了部分字段，重新加载完整对象
                    xBill = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), dataEntityType);
                }

                // changebillno = 批量变更单.billno + "_" + 明细行序号
                Integer seq = entrySeqMap.get(srcBillId);
                // With billno "B001" and the order in the second valid row, seq is 2 and the value
                // is "B001_2". Without a seq it falls back to "B001_" plus the source id.
                String changeBillNo = seq != null ? batchBillNo + "_" + seq : batchBillNo + "_" + srcBillId;

                // 1. 结构化赋值：编号及关联关系（不走自动复制）
                // The number is given once, when the record is created, so a re-save keeps it.
                if (isNew) {
                    xBill.set("billno", "XCHG_" + System.nanoTime());
                }
                xBill.set("org", orgId);
                // billstatus and changestatus are reset to A on every save, so re-saving returns
                // an existing record to that state.
                xBill.set("billstatus", "A");
                xBill.set("changestatus", "A");
                xBill.set("changebillno", changeBillNo);
                xBill.set("changereason", changeReason);
                xBill.set("changebizdate", now);
                xBill.set("sourcebillentity", SRC_ENTITY);
                // These two fields are the keys loadExistingXBills and handleSyncOperation later
                // filter and match on.
                xBill.set("sourcebillid", srcBillId);
                xBill.set("batchxbillid", batchBillId);

                // 2. 创建信息：新建时创建人+创建时间；更新时修改人+修改时间
                if (isNew) {
                    // New records get creator fields and updated ones get modifier fields, and the
                    // other pair is not touched.
                    xBill.set("creator", userId);
                    xBill.set("createtime", now);
                } else {
                    xBill.set("modifier", userId);
                    xBill.set("modifytime", now);
                }

                // 3. 复制源订单字段
                copyFieldsFromSrc(srcBill, xBill);

                // 4. 优先级兜底：为空时默认 0
                Object priorityVal = xBill.get("priority");
                // The copy skips null source values, so a new record whose source has no priority
                // would keep null without this default.
                if (priorityVal == null) {
                    xBill.set("priority", 0);
                }

                // 5. 用批量变更单明细行中用户填写的字段覆盖
                DynamicObject batchEntry = entryBySrcBillId.get(srcBillId);
                // Overrides run after the copy so the row's values win, but a null row value is
                // skipped by safeSetField and the copied source value stays. For example, an empty
                // orderqty on the row keeps the source quantity.
                if (batchEntry != null) {
                    for (String field : ENTRY_OVERRIDE_FIELDS) {
                        safeSetField(xBill, field, safeGetField(batchEntry, field));
                    }
                }

                // Records are collected so they can all be saved in one call per batch bill.
                saveList.add(xBill);
            }

            // One save call per batch bill writes every new and updated record together.
            if (!saveList.isEmpty()) {
                // 6. 统一保存，避免每条单独 save
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                // The logged count is the number of records actually saved, which can be lower
                // than the number of ids when source rows were missing.
                log.info("BatchXOrderPoolOpPlugin.handleSave 已保存 {} 条 XBill, batchBillId={}",
                        saveList.size(), batchBillId);
            }
        }
    }

    /**
     * 批量加载源订单模型（mps_orderpoolmodel）数据。
     * 只加载需要复制到 XBill 的字段，减少数据传输。
     */
    private Map<Long, DynamicObject> loadSrcBills(List<Long> srcBillIds) {
        // A single IN query loads every referenced source order, restricted to the fields in
        // SRC_LOAD_FIELDS.
        QFilter filter = new QFilter("id", "in", srcBillIds);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(
                SRC_ENTITY, SRC_LOAD_FIELDS, new QFilter[]{filter});
        // The map is keyed by each row's primary key, so ids with no matching row are simply
        // absent.
        Map<Long, DynamicObject> map = new HashMap<>(srcBillIds.size());
        if (srcBills != null) {
            for (DynamicObject bill : srcBills) {
                map.put((Long) bill.getPkValue(), bill);
            }
        }
        return map;
    }

    /**
     * 批量查询当前变更单已生成的 xbill 记录。
     * <p>以 batchxbillid = 当前变更单ID 为判断条件，区分不同变更单下的同一源订单。
     *
     * @return Map&lt;Long, DynamicObject&gt; — key 为 sourcebillid（源订单ID）
     */
    private Map<Long, DynamicObject> loadExistingXBills(Long batchBillId) {
        // 仅查询 batchxbillid = 当前变更单ID 的 xbill 记录
        DynamicObject[] existing = BusinessDataServiceHelper.load(
                XBILL_ENTITY,
                "sourcebillid,batchxbillid",
                new QFilter[]{
                        new QFilter("batchxbillid", "=", batchBillId)
                });
        // The map is keyed by sourcebillid. A record whose sourcebillid reads null is left out,
        // and when two records share one, the later in load order replaces the earlier.
        Map<Long, DynamicObject> map = new HashMap<>();
        if (existing != null) {
            for (DynamicObject xBill : existing) {
                Long srcId = xBill.getLong("sourcebillid");
                if (srcId != null) {
                    map.put(srcId, xBill);
                }
            }
        }
        return map;
    }

    /**
     * 从源订单数据复制字段到 XBill 草稿，目标实体不存在的字段跳过。
     * <p>
     * 基础资料字段：从源单取引用对象的 {@link DynamicObject#getPkValue()}
     * 普通字段：取 {@code srcBill.get(fieldKey)}
     */
    private void copyFieldsFromSrc(DynamicObject srcBill, DynamicObject xBill) {
        // The target field set is built once here and used to skip copy keys the target type does
        // not define.
        Set<String> targetFields = getFieldNames(xBill.getDynamicObjectType());
        for (String fieldKey : COPY_FIELDS) {
            if (!targetFields.contains(fieldKey)) {
                log.warn("copyFieldsFromSrc 跳过不存在的字段: {}", fieldKey);
                continue;
            }
            // Reference fields store the referenced object's primary key, not the object, so a
            // material reference becomes its pk value.
            if (BASE_DATA_FIELDS.contains(fieldKey)) {
                DynamicObject refObj = srcBill.getDynamicObject(fieldKey);
                if (refObj != null) {
                    safeSetField(xBill, fieldKey, refObj.getPkValue());
                }
            } else {
                // Plain values are copied only when non-null, so on an updated record a null
                // source value leaves the old value in place.
                Object value = srcBill.get(fieldKey);
                if (value != null) {
                    safeSetField(xBill, fieldKey, value);
                }
            }
        }
    }

    /**
     * 获取实体类型的所有属性名集合。
     */
    private Set<String> getFieldNames(DynamicObjectType type) {
        // The set is rebuilt from the type's properties on every call and is not cached.
        Set<String> names = new HashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            names.add(prop.getName());
        }
        return names;
    }

    /**
     * 安全设置字段值：值为空或字段不存在时跳过。
     */
    private void safeSetField(DynamicObject obj, String fieldKey, Object value) {
        // A null value is never written, so this helper can never clear a field.
        if (value == null) {
            return;
        }
        // Writing a key the type does not define is skipped with a warning instead of failing the
        // set.
        if (!getFieldNames(obj.getDynamicObjectType()).contains(fieldKey)) {
            log.warn("safeSetField 跳过不存在的字段: {}", fieldKey);
            return;
        }
        obj.set(fieldKey, value);
    }

    /**
     * 安全获取字段值：字段不存在时返回 null。
     */
    private Object safeGetField(DynamicObject obj, String fieldKey) {
        // A missing key gives null, which safeSetField then treats as nothing to write.
        if (!getFieldNames(obj.getDynamicObjectType()).contains(fieldKey)) {
            log.warn("safeGetField 字段不存在: {}", fieldKey);
            return null;
        }
        return obj.get(fieldKey);
    }

    /**
     * 通过 {@link MetadataServiceHelper#getDataEntityType(String)} 获取实体元数据，异常只记录日志。
     *
     * @param entityNumber 实体编码
     */
    private void ensureMetadataRefreshed(String entityNumber) {
        try {
            MetadataServiceHelper.getDataEntityType(entityNumber);
            log.debug("ensureMetadataRefreshed 已刷新实体元数据: {}", entityNumber);
        } catch (Exception e) {
            log.warn("ensureMetadataRefreshed 刷新元数据异常: {}, 错误: {}", entityNumber, e.getMessage());
        }
    }

    /**
     * 向制造策略配置缓存写入当前实体的标记，屏蔽制造策略配置校验。
     *
     * @param entityNumber 实体编码
     */
    private void suppressManustrConfigValidation(String entityNumber) {
        try {
            // Stores a DATA_LOADED entry for the entity under the bill type from
            // ManustrConfigCacheMrg. Any failure here, including errors that are not exceptions,
            // is only logged.
            String type = ManustrConfigCacheMrg.getManustrConfigBilltype();
            ManustrConfigCacheMrg.putCache(type, entityNumber, "DATA_LOADED");
            log.debug("suppressManustrConfigValidation 已屏蔽制造策略校验: {}", entityNumber);
        } catch (Throwable e) {
            // 捕获 Throwable：该步骤为 best-effort，其内部失败不应阻断主流程
            log.warn("suppressManustrConfigValidation 屏蔽制造策略校验异常: {}, 错误: {}",
                    entityNumber, e.getMessage());
        }
    }

    /**
     * 构建 entry 序号映射：srcBillId(=xsbillid) → entrySeq(明细行序号，从1开始)。
     * <p>
     * 序号作为变更单号的一部分（changebillno = 批量变更单号_序号）。
     *
     * @param batchBill 批量变更单
     * @return srcBillId → entrySeq
     */
    private Map<Long, Integer> buildEntrySeqMap(DynamicObject batchBill) {
        // The sequence counts only rows with a usable xsbillid, and the first row for an id fixes
        // its number. With xsbillid values 10, 0, 20, 10 the map is 10→1 and 20→2, and the
        // repeated 10 still uses up 3.
        Map<Long, Integer> map = new HashMap<>();
        DynamicObjectCollection entries = batchBill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entries == null) {
            return map;
        }
        int seq = 0;
        for (DynamicObject entry : entries) {
            Long xsbillId = entry.getLong("xsbillid");
            // Null or 0 ids are not counted, so rows without a source order do not shift the
            // numbers.
            if (xsbillId == null || xsbillId == 0L) {
                continue;
            }
            seq++;
            if (!map.containsKey(xsbillId)) {
                map.put(xsbillId, seq);
            }
        }
        return map;
    }

    /**
     * 构建 srcBillId(=xsbillid) → 批量变更单 entryentity 明细行的映射。
     * <p>
     * 用于 handleSave 中读取用户在批量变更单中填写的值，
     * 并覆盖到生成的 mps_xorderpoolmodel 记录上。
     *
     * @param batchBill 批量变更单
     * @return Map&lt;源订单ID, 批量变更单明细行&gt;
     */
    private Map<Long, DynamicObject> buildEntryBySrcBillId(DynamicObject batchBill) {
        // Keeps the first row per xsbillid, matching buildEntrySeqMap, so the row that gives the
        // sequence number also gives the override values.
        Map<Long, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection entries = batchBill.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entries == null) {
            return map;
        }
        for (DynamicObject entry : entries) {
            Long xsbillId = entry.getLong("xsbillid");
            // Zero and null ids are excluded here in the same way as in buildEntrySeqMap.
            if (xsbillId != null && xsbillId != 0L && !map.containsKey(xsbillId)) {
                map.put(xsbillId, entry);
            }
        }
        return map;
    }

    // ==================== 操作同步 ====================

    /**
     * 将提交、撤销、审核、反审核、生效操作传播到关联的 mps_xorderpoolmodel 单据。
     * <ol>
     *   <li>根据 mps_xorderpoolmodel.batchxbillid = 当前批量变更单 id 查出对应的 XBill 单据</li>
     *   <li>在 opKey 相同的操作上执行（提交→提交、撤销→撤销...）</li>
     * </ol>
     */
    private void handleSyncOperation(DynamicObject[] bills, String opKey) {
        // Metadata is fetched once and used to reload the full records of every bill processed
        // below.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(XBILL_ENTITY);
        // 屏蔽制造策略配置校验
        suppressManustrConfigValidation(XBILL_ENTITY);

        for (DynamicObject bill : bills) {
            Long batchBillId = (Long) bill.getPkValue();
            String batchBillNo = bill.getString("billno");

            // 查找当前变更单已生成的 XBill 单据
            QFilter filter = new QFilter("batchxbillid", "=", batchBillId);
            // Only id, sourcebillid and changebillno are loaded here, enough to find the records
            // and check their numbers.
            DynamicObject[] xBillsById = BusinessDataServiceHelper.load(
                    XBILL_ENTITY,
                    "id,sourcebillid,changebillno",
                    new QFilter[]{filter});

            // No linked record means the batch bill was never saved, so the operation fails here.
            // The message names billno, or the id when billno is null.
            if (xBillsById == null || xBillsById.length == 0) {
                String template = ResManager.loadKDString(
                        "批量变更单[%s]未找到关联的订单履约变更模型单，请先保存批量变更单以生成变更模型单",
                        "BatchXOrderPoolOpPlugin_7",
                        "mmc-mps-opplugin"
                );
                String msg = String.format(template,
                        batchBillNo != null ? batchBillNo : String.valueOf(batchBillId));
                log.warn("BatchXOrderPoolOpPlugin.handleSyncOperation 未找到关联XBill, batchBillId={}, opKey={}",
                        batchBillId, opKey);
                // This KDBizException passes through endOperationTransaction unchanged, because
                // that catch rethrows the type as is.
                throw new KDBizException(msg);
            }

            // 存在 changebillno 为空的 XBill 时，准备明细行序号以便补填
            Map<Long, Integer> entrySeqMap = null;
            // The sequence map is built only when at least one record lacks changebillno, so the
            // common case skips it.
            boolean needRebuildChangeBillNo = false;
            for (DynamicObject x : xBillsById) {
                String cbn = x.getString("changebillno");
                if (cbn == null || cbn.isEmpty()) {
                    needRebuildChangeBillNo = true;
                    break;
                }
            }
            if (needRebuildChangeBillNo) {
                // The sequence is rebuilt from the current entry rows, so a row removed since the
                // save no longer yields a number.
                entrySeqMap = buildEntrySeqMap(bill);
            }

            // 重新加载完整对象（因 QFilter("batchxbillid") 未查询全部字段）
            Object[] pks = new Object[xBillsById.length];
            for (int i = 0; i < xBillsById.length; i++) {
                pks[i] = xBillsById[i].getPkValue();
            }
            // Full records are reloaded by primary key, because the operation below needs all
            // fields, not the three queried.
            DynamicObject[] xBills = BusinessDataServiceHelper.load(pks, dataEntityType);

            // billno/changebillno 为空时兜底补填
            for (DynamicObject xBill : xBills) {
                String billno = xBill.getString("billno");
                // A missing billno is filled from nanoTime before the operation, so the operation
                // never receives an empty number.
                if (billno == null || billno.isEmpty()) {
                    xBill.set("billno", "XCHG_" + System.nanoTime());
                    log.warn("handleSyncOperation 补填 billno, billId={}", xBill.getPkValue());
                }

                String changebillno = xBill.getString("changebillno");
                if (changebillno == null || changebillno.isEmpty()) {
                    // fallback：先按 sourcebillid 在 entrySeqMap 里查，查不到则用 sourcebillid，sourcebillid 缺失则用 nanoTime
                    Long srcBillId = xBill.getLong("sourcebillid");
                    // Fallback order: the row sequence, then the source id, then nanoTime. With
                    // billno "B001", no seq and source id 42, the value is "B001_42".
                    Integer seq = (entrySeqMap != null && srcBillId != null)
                            ? entrySeqMap.get(srcBillId) : null;
                    String newCbn = seq != null
                            ? batchBillNo + "_" + seq
                            : batchBillNo + "_" + (srcBillId != null ? srcBillId : System.nanoTime());
                    xBill.set("changebillno", newCbn);
                    log.warn("handleSyncOperation 补填 changebillno={}, billId={}", newCbn, xBill.getPkValue());
                }
            }

            // 对 XBill 执行同名操作，忽略校验与警告
            OperateOption option = OperateOption.create();
            // These options ask the target operation to skip validation, warnings and workflow, so
            // the records follow the batch bill's own outcome.
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("strictvalidation", "false");
            option.setVariableValue("WF", "false");
            // All records of this batch bill go through one call that uses the same operation key.
            OperationResult result = OperationServiceHelper.executeOperate(
                    opKey,
                    XBILL_ENTITY,
                    xBills,
                    option
            );

            // A null result is treated as success, and only an explicit failure is turned into an
            // error.
            if (result != null && !result.isSuccess()) {
                StringBuilder errMsg = new StringBuilder();
                // Every error and validation message is joined with spaces, and the result's own
                // message is used only when that list gives nothing.
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    errMsg.append(info.getMessage()).append(" ");
                }
                if (errMsg.length() == 0) {
                    errMsg.append(result.getMessage());
                }
                String template = ResManager.loadKDString(
                        "同步%1$s操作失败：%2$s",
                        "BatchXOrderPoolOpPlugin_1",
                        "mmc-mps-opplugin"
                );
                // The first placeholder takes the localized operation name and the second takes
                // the collected messages.
                throw new KDBizException(String.format(template, getOperateCnName(opKey),
                        errMsg.toString()));
            }

            // Logged once per batch bill, only after its records went through the operation
            // without failure.
            log.info("BatchXOrderPoolOpPlugin.handleSyncOperation 成功同步 {} 条 XBill, batchBillId={}, opKey={}",
                    xBills.length, batchBillId, opKey);
        }
    }

    // ==================== 取消操作流程 ====================

    /**
     * 对批量变更单中 changemethod=cancel 的明细行，将对应源订单（mps_orderpoolmodel）
     * 的 billstatus 更新为"已取消(E)"。
     */
    private void handleCancelFlow(DynamicObject[] bills) {
        // Reads changemethod and xsbillid, which onPreparePropertys declared, straight from the
        // batch bill's entry rows.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            // 收集需要取消的源订单 ID
            List<Long> cancelSrcBillIds = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                String changemethod = entry.getString("changemethod");
                // Only the exact lowercase string cancel selects a row, and a null or any other
                // method is skipped.
                if (!"cancel".equals(changemethod)) {
                    // 非 cancel 行跳过
                    continue;
                }
                // A source id repeated across cancel rows is added twice, but the IN query returns
                // each row once.
                Long xsbillId = entry.getLong("xsbillid");
                if (xsbillId != null && xsbillId != 0L) {
                    cancelSrcBillIds.add(xsbillId);
                }
            }

            if (cancelSrcBillIds.isEmpty()) {
                continue;
            }

            // 批量加载源订单
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(
                    SRC_ENTITY,
                    "billstatus",
                    new QFilter[]{new QFilter("id", "in", cancelSrcBillIds)});

            // If none of the ids exist any longer, the bill is skipped and nothing is written.
            if (srcBills == null || srcBills.length == 0) {
                continue;
            }

            List<DynamicObject> toCancelList = new ArrayList<>(srcBills.length);
            for (DynamicObject srcBill : srcBills) {
                // Status is set to E whatever its current value, for every loaded source order.
                srcBill.set("billstatus", "E");
                toCancelList.add(srcBill);
                log.info("handleCancelFlow 订单履约单变更为已取消, srcBillId={}", srcBill.getPkValue());
            }

            if (!toCancelList.isEmpty()) {
                // The update writes objects loaded with only billstatus, in one call per batch
                // bill.
                SaveServiceHelper.update(toCancelList.toArray(new DynamicObject[0]));
                log.info("handleCancelFlow 批量更新 {} 条订单履约单为已取消, batchBillId={}",
                        toCancelList.size(), bill.getPkValue());
            }
        }
    }

    private static String getOperateCnName(String opKey) {
        // A null key gives an empty name, so the error message still formats.
        if (opKey == null) {
            return "";
        }
        switch (opKey) {
            case "submit":
                return ResManager.loadKDString("提交", "BatchXOrderPoolOpPlugin_2", "mmc-mps-opplugin");
            case "unsubmit":
                return ResManager.loadKDString("撤销", "BatchXOrderPoolOpPlugin_3", "mmc-mps-opplugin");
            case "audit":
                return ResManager.loadKDString("审核", "BatchXOrderPoolOpPlugin_4", "mmc-mps-opplugin");
            case "unaudit":
                return ResManager.loadKDString("反审核", "BatchXOrderPoolOpPlugin_5", "mmc-mps-opplugin");
            case "bizvalid":
                return ResManager.loadKDString("生效", "BatchXOrderPoolOpPlugin_6", "mmc-mps-opplugin");
            default:
                // Keys outside the five known operations are shown as the raw key itself.
                return opKey;
        }
    }
}
