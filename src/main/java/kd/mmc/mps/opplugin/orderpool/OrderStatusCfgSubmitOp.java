/*
 * Before the submit transaction runs, each order-status configuration is turned into data cards on
 * the organization's enabled default order-pool scene configuration (mps_scenecustomcfg).
 * onPreparePropertys names the fields read later, onAddValidators registers the consistency
 * validator, and beforeExecuteOperationTransaction calls createSceneCfg once per submitted entity.
 * createSceneCfg loads or creates the scene configuration, sorts and deduplicates the status
 * entries by statusseq, and skips saving when isDataCardConsistent finds the existing cards
 * already match. Otherwise it rebuilds every card, taking the filter JSON from buildConditionJson
 * and the colour and icon from THEMES. extractOrderStatusNumber parses that JSON back for the
 * comparison, so building and parsing must agree on the field name orderstatus.number.
 */
package kd.mmc.mps.opplugin.orderpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.opplugin.orderpool.validate.OrderStatusCfgConsistencyValidator;

/**
*约束说明：操作执行前，创建或更新订单池场景自定义配置的数据卡片
*/
public class OrderStatusCfgSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Pairs one background colour key with the icon keys that may be shown on that background;
	 * both fields are set only by the constructor.
	 */
	private static class ColorTheme {
        final String bgColor;
        final List<String> icons;

        ColorTheme(String bgColor, List<String> icons) {
            this.bgColor = bgColor;
            this.icons = icons;
        }
    }

    // 定义主题颜色与图标映射关系
    private static final List<ColorTheme> THEMES = Arrays.asList(
        new ColorTheme("1", Arrays.asList("1", "2", "3", "4")),
        new ColorTheme("4", Arrays.asList("1", "2", "3", "4")),
        new ColorTheme("2", Arrays.asList("11", "12", "13", "14")),
        new ColorTheme("3", Arrays.asList("21", "22", "23")),
        new ColorTheme("5", Arrays.asList("31", "32", "33", "34", "35"))
    );

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Declares every field that beforeExecuteOperationTransaction and createSceneCfg read from
		// the submitted entities, including the nested order status group number, so those reads
		// find loaded values.
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.statusseq");
		e.getFieldKeys().add("entryentity.fulfillviewctrl");
		e.getFieldKeys().add("entryentity.fulfillviewdesc");
		e.getFieldKeys().add("entryentity.orderstatus");
		e.getFieldKeys().add("entryentity.orderstatus.group");
		e.getFieldKeys().add("entryentity.orderstatus.group.number");
		e.getFieldKeys().add("entryentity.orderpromiseviewctrl");
		e.getFieldKeys().add("entryentity.orderprocessviewctrl");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new OrderStatusCfgConsistencyValidator());//订单状态配置约束校验
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Each submitted entity is handled on its own, so each one may load, rebuild and save a
		// scene configuration for its creating organization.
		for (DynamicObject statusCfg : e.getDataEntities()) {
			long orgId = statusCfg.getLong("createorg.id");
			long userId = statusCfg.getLong("creator.id");
			createSceneCfg(statusCfg, orgId, userId);
		}
	}

	private void createSceneCfg(DynamicObject statusCfg, long orgId, long userId) {
		// The base-data filter limits the search to scene configurations visible to orgId;
		// together with the enable and isdefault filters, loadSingle returns the one enabled
		// default configuration or null.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_scenecustomcfg", orgId);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter defaultFilter = new QFilter("isdefault", "=", "1");
		DynamicObject scenecustomcfg = BusinessDataServiceHelper.loadSingle(
		        "mps_scenecustomcfg",
		        "*, datacardentry,datacardentry.datacardname,datacardentry.datacardbelongform,datacardentry.datacardtype,datacardentry.datacardsrc,datacardentry.datacardfilterdesc,datacardentry.datacardfilter_tag,datacardentry.datacardnumcolor,datacardentry.datacardbgcolor,datacardentry.datacardicon",
		        new QFilter[] {orgFilter, enableFilter, defaultFilter});
		// The fulfillment view's form metadata id becomes the target of the new navigation entry
		// and the owning form of every data card.
		DynamicObject orderfulfillFormMeta = BusinessDataServiceHelper.loadSingle(
				"bos_formmeta", "id", new QFilter[] {new QFilter("number", "=", "mps_orderfulfillview")});
		// When no enabled default configuration exists, a new one is built with the fixed number
		// mps_orderpool_1, enabled and default, plus a single default navigation entry that opens
		// the fulfillment view.
		boolean isNew = (scenecustomcfg == null);
		if (isNew) {
			scenecustomcfg = BusinessDataServiceHelper.newDynamicObject("mps_scenecustomcfg");
			DynamicObject mpsApp = BusinessDataServiceHelper.loadSingle(
					"bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", "mps")});
			
			scenecustomcfg.set("createorg", orgId);
			scenecustomcfg.set("creator", userId);
			scenecustomcfg.set("name", ResManager.loadKDString("订单池场景配置", "OrderStatusCfgSubmitOp_0", "mmc-mps-opplugin"));
			scenecustomcfg.set("number", "mps_orderpool_1");
			scenecustomcfg.set("belongapp", mpsApp.getPkValue());
			scenecustomcfg.set("isdefault", true);
			scenecustomcfg.set("enable", "1");
			// The new object holds no id yet; masterid is set again once the save below gives one.
			scenecustomcfg.set("masterid", scenecustomcfg.get("id"));
			scenecustomcfg.set("status", "A");
			scenecustomcfg.set("ctrlstrategy", "5");
			
			DynamicObjectCollection navEntry = scenecustomcfg.getDynamicObjectCollection("naventry");
			DynamicObject newNavEntry = navEntry.addNew();
			newNavEntry.set("navname", ResManager.loadKDString("订单履约视图", "OrderStatusCfgSubmitOp_1", "mmc-mps-opplugin"));
			newNavEntry.set("navicon", "6");
			newNavEntry.set("navtargetform", orderfulfillFormMeta.getPkValue());
			newNavEntry.set("navisdefault", true);
		}
		
        DynamicObjectCollection statusCfgEntry = statusCfg.getDynamicObjectCollection("entryentity");
        // Sorting by statusseq before deduplicating fixes the card order and the index-based theme
        // choice; the filter then keeps the first entry met for each statusseq, e.g. sequences 3,
        // 1, 3 become two entries, 1 and 3.
        statusCfgEntry.sort(Comparator.comparing((DynamicObject o) -> o.getLong("statusseq")));
        List<DynamicObject> statusCfgList = statusCfgEntry.stream() 
        		.filter(distinctByKey(e -> e.getLong("statusseq")))
                .collect(Collectors.toList());
			DynamicObjectCollection datacardEntry = scenecustomcfg.getDynamicObjectCollection("datacardentry");
			// With no card collection the method returns without saving, even for a newly built
			// configuration.
			if (datacardEntry == null) {
				return;
			}
			// An existing configuration whose cards already match is left unsaved; a new
			// configuration always reaches the rebuild and save below.
			if (!isNew && isDataCardConsistent(datacardEntry, statusCfgList)) {
			    return;
			}
			// Cards are rebuilt from scratch rather than merged, so any hand-made cards on this
			// configuration are removed.
			datacardEntry.clear();
			// 为每个状态创建看板卡片
			for (int i = 0; i < statusCfgList.size(); i++) {
				DynamicObject orderStatus = statusCfgList.get(i).getDynamicObject("orderstatus");
				DynamicObject newDatacardEntry = datacardEntry.addNew();
				String name = statusCfgList.get(i).getString("fulfillviewdesc");
				newDatacardEntry.set("datacardname", name);
				newDatacardEntry.set("datacardbelongform", orderfulfillFormMeta.getPkValue());
				newDatacardEntry.set("datacardtype", "1");
				newDatacardEntry.set("datacardsrc", "mps_orderpoolmodel");
					
				String statusNumber = orderStatus.getString("number");
				String desc = ResManager.loadKDString(
						"订单状态.编码 等于 %s", "OrderStatusCfgSubmitOp_2", "mmc-mps-opplugin", statusNumber);
				// The filter row matches orderstatus.number against the status number with compare
				// type "67"; extractOrderStatusNumber later reads that number back out of
				// datacardfilter_tag.
				String conditionJson = buildConditionJson("orderstatus.number", "67", statusNumber, desc);
				newDatacardEntry.set("datacardfilterdesc", desc);
				newDatacardEntry.set("datacardfilter_tag", conditionJson);
				newDatacardEntry.set("datacardnumcolor", "1");
				// The theme cycles every five cards and the icon index uses the same i modulo that
				// theme's icon count: i = 6 gives theme "4" with icon "3", and i = 7 gives theme
				// "2" with icon "14". isDataCardConsistent repeats this formula, so both must
				// change together.
				ColorTheme currentTheme = THEMES.get(i % THEMES.size());
				String colorKey = currentTheme.bgColor;
				String icon = currentTheme.icons.get(i % currentTheme.icons.size());
				newDatacardEntry.set("datacardbgcolor", colorKey);
				newDatacardEntry.set("datacardicon", icon);
			}
			// One save stores the configuration header, its navigation entry and all rebuilt cards
			// together; a new configuration is saved once more to take its own id as masterid.
			SaveServiceHelper.save(new DynamicObject[] {scenecustomcfg});
			if (isNew) {
				scenecustomcfg.set("masterid", scenecustomcfg.getPkValue());
				SaveServiceHelper.save(new DynamicObject[] {scenecustomcfg});
			}
	}
	
	//判断已有数据卡片与状态配置是否一致
	private boolean isDataCardConsistent(DynamicObjectCollection existingCards, List<DynamicObject> statusCfgList) {
	    // A different card count, for example after a status is added or removed, forces a
	    // rebuild.
	    if (existingCards == null || existingCards.size() != statusCfgList.size()) {
	        return false;
	    }
	    
	    for (int i = 0; i < statusCfgList.size(); i++) {
	        DynamicObject status = statusCfgList.get(i);
	        DynamicObject orderStatus = status.getDynamicObject("orderstatus");
	        // A status entry without an order status cannot be compared, so it counts as a
	        // mismatch and triggers a rebuild.
	        if (orderStatus == null) {
				return false;
			}
	        String targetNumber = orderStatus.getString("number");
	        String targetName = status.getString("fulfillviewdesc");
	        
	        // Expected colour and icon come from the same index formula that createSceneCfg uses
	        // to assign them.
	        ColorTheme theme = THEMES.get(i % THEMES.size());
	        String targetBgColor = theme.bgColor;
	        String targetIcon = theme.icons.get(i % theme.icons.size());
	        
	        DynamicObject card = existingCards.get(i);
	        
	        // Cards are matched by the status number parsed from the stored filter, not by the
	        // filter description; the description, card type, source and owning form are not
	        // compared.
	        String existNumber = extractOrderStatusNumber(card.getString("datacardfilter_tag"));
	        if (!Objects.equals(targetNumber, existNumber)) {
	            return false;
	        }
	        
	        if (!Objects.equals(targetName, card.getString("datacardname")) ||
	            !Objects.equals(targetBgColor, card.getString("datacardbgcolor")) ||
	            !Objects.equals(targetIcon, card.getString("datacardicon"))) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Returns the first non-null value found in an orderstatus.number row; rows with no values or
	 * a null first value are skipped.
	 */
	private String extractOrderStatusNumber(String filterTag) {
        if (filterTag == null || filterTag.isEmpty()) {
            return null;
        }
        try {
            CRCondition crCondition = SerializationUtils.fromJsonString(filterTag, CRCondition.class);
            if (crCondition == null || crCondition.getFilterCondition() == null) {
                return null;
            }
            FilterCondition filterCondition = crCondition.getFilterCondition();
            List<SimpleFilterRow> rows = filterCondition.getFilterRow();
            if (rows == null) {
				return null;
			}
            for (SimpleFilterRow row : rows) {
                if ("orderstatus.number".equals(row.getFieldName())) {
                    List<FilterValue> values = row.getValue();
                    // 提取 FilterValue 中的实际值，为空时继续查找下一行
                    if (values != null && !values.isEmpty() && values.get(0).getValue() != null) {
                        return values.get(0).getValue().toString();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            // Any parse failure yields null, which counts as a mismatch whenever the expected
            // status number is not null, so a malformed filter leads to a rebuild.
            return null;
        }
    }
	
	//生成过滤条件json字符串
	private String buildConditionJson(String fieldName, String compareType, Object value, String description) {
	    // Builds a filter with one row and one value; the plain expression is the field and value
	    // joined by " = ", e.g. orderstatus.number = S1, and the localized description is stored
	    // as the expression translation.
	    SimpleFilterRow simpleRow = new SimpleFilterRow();
	    simpleRow.setFieldName(fieldName);
	    simpleRow.setCompareType(compareType);

	    FilterValue filterValue = new FilterValue();
	    filterValue.setValue(value); 

	    simpleRow.setValue(Collections.singletonList(filterValue));

	    FilterCondition filterCondition = new FilterCondition();
	    filterCondition.addFilterRow(simpleRow);

	    CRCondition crCondition = new CRCondition();
	    String expression = fieldName + " = " + value;
	    crCondition.setFilterCondition(filterCondition);
	    crCondition.setExprTran(description);
	    crCondition.setExpression(expression);

	    return SerializationUtils.toJsonString(crCondition);
	}

	//根据条件去重
	public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		// Each call creates a fresh set held by the returned predicate, which returns true only
		// the first time a key is seen, so one predicate should serve only one stream;
		// ConcurrentHashMap's key set rejects null keys with an exception.
		Set<Object> seen = ConcurrentHashMap.newKeySet();  // 线程安全的集合
		return t -> seen.add(keyExtractor.apply(t));
	}
}
