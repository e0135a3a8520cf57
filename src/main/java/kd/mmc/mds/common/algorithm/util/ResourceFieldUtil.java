/*
 * Builds field-picker trees and path lookups from the metadata of a main entity: its head, its
 * entries and the basedata those fields reference. buildCalTreeNodes calls buildFldCalTreeNodes to
 * get a flat list of entity and field nodes linked by parent id, then hangs them under one root
 * node for the bill. Field nodes pass a filter in isMatchType against an optional sample property
 * and class from the parameter, and basedata fields are expanded recursively into their referenced
 * fields with dotted path ids. findPropertys resolves such a dotted path back into properties, and
 * buildPropFullCaption turns that into a dotted caption. getFuncsXML filters the common function
 * list, and the two getMetaDataField methods map a property's class to a type name and default
 * value through EntityFieldTypeEnum.
 */
package kd.mmc.mds.common.algorithm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Holds only static methods and no fields, so calls share no state and can run in any order.
 */
public class ResourceFieldUtil {

    /*
     * 构建实体树节点
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter){
        MainEntityType mainType = parameter.getMainType();
        // The root node has an empty parent id and uses the main entity name as its id, which is
        // the same value buildFldCalTreeNodes uses as the parent id of every entity node.
        TreeNode billNode = new TreeNode("",mainType.getName(),mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // The flat list links nodes only through parent ids; this method turns those links into
        // child lists.
        List<TreeNode> fldNodes = buildFldCalTreeNodes(parameter);
        Map<String,TreeNode> nodeMap= new HashMap<>(16);
        // All nodes are indexed first, so a parent can be found even if it comes after its child
        // in the list; a later node with the same id replaces an earlier one in the map.
        for(TreeNode node : fldNodes){
            nodeMap.put(node.getId(),node);
        }
        for(TreeNode node : fldNodes){
            // Entity nodes point at the main entity name, which is normally not a key in the map,
            // so they land in the null branch and become children of the root.
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if(parentNode == null){
                // The parent id is reset to the root's id so it matches the node's actual place in
                // the tree.
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            }else{
                // Only nodes whose parent is the head entity node are added as children here;
                // nodes under entry nodes or basedata field nodes are left as they are in the map.
                if ("billhead".equals(parentNode.getId())){
                    parentNode.addChild(node);
                }
            }
        }
        return billNode;
    }
    /*
     * 构建字段树节点
     */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter){
        
        // Each entity node is added just before its own field nodes, so the result is grouped by
        // entity in the order the metadata map returns them.
        List<TreeNode> nodes = new ArrayList<>();
        MainEntityType mainType = parameter.getMainType();
        
        HashSet<String> selectedEntity = new HashSet<>(parameter.getSelectedEntity());
        // An empty selection means every entity of the main type is used.
        if (selectedEntity.size() == 0){
            selectedEntity = new HashSet<>(mainType.getAllEntities().keySet());
        }
        for(Map.Entry<String,EntityType> entry : mainType.getAllEntities().entrySet()){
            if (!selectedEntity.contains(entry.getKey())){
                continue;
            }
            EntityType entityType = entry.getValue();
            // Link entries are never shown, even when selected.
            if( entityType instanceof LinkEntryType){
                continue;
            }
            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            boolean isHead = false;
            // The head gets the fixed id "billhead", which buildCalTreeNodes and findPropertys
            // both test for; its caption is a localized resource, not the entity's display name.
            if(entityType instanceof MainEntityType){
                entityNodeName = ResManager.loadKDString("单据头","ResourceFieldUtil_0","mmc-mds-common");
                entityNodeId = "billhead";
                isHead = true;
            }else if(entityType.getDisplayName() != null){
                entityNodeName = entityType.getDisplayName().toString();
            }
            // The parent id is the main entity name, matching the root node id built in
            // buildCalTreeNodes.
            TreeNode entityNode = new TreeNode(mainType.getName(),entityNodeId,entityNodeName);
            entityNode.setIsOpened(true);
            List<TreeNode> entityFldNodes = new ArrayList<>();
            // Primary key and seq nodes are built separately and put ahead of the other fields,
            // because the loop below skips the id and seq fields.
            if(parameter.isIncludePKField()) {
                buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
            }
            for(IDataEntityProperty property : entityType.getFields().values()){
                boolean matched = false;
                //仅允许物理字段时跳过没有别名的字段
                //id和seq字段在此跳过，主键节点由buildPKFldTreeNode构建
                if(parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())
                    || "id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())){
                    continue;
                }
                TreeNode fldNode = null;
                // Head fields get no prefix, so their id is the bare field name; entry fields are
                // prefixed with the entry's extend name, so prefix E and field qty give id E.qty,
                // or {E.qty} with dynamic text.
                if(isHead){
                    fldNode = BuildFldTreeNode(property,parameter.getMatchedProperty(),parameter.getMatchedClassType(),entityNode,"",parameter.isDynamicText());
                }else{
                    fldNode = BuildFldTreeNode(property,parameter.getMatchedProperty(),parameter.getMatchedClassType(),entityNode,entityType.getExtendName(),parameter.isDynamicText());
                }
                if(fldNode != null) {
                    entityFldNodes.add(fldNode);
                    matched = true;
                }
                // Basedata fields are expanded even when they fail the filter, because some of
                // their referenced fields may still match.
                if(property instanceof BasedataProp){
                    if(fldNode == null){
                        // With both matchers null, isMatchType accepts any property, so this
                        // builds a plain node that can act as the parent of the referenced fields.
                        fldNode = BuildFldTreeNode(property, null, null, entityNode, isHead ? "" : entityType.getExtendName(), parameter.isDynamicText());
                    }
                    BasedataProp bdProp = (BasedataProp)property;
                    MainEntityType bdType = (MainEntityType)bdProp.getComplexType();
                    // Reference paths start with the entity's extend name, head included, followed
                    // by the field name, so field material gives prefix X.material for an extend
                    // name X.
                    List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType,parameter.getMatchedProperty(), parameter.getMatchedClassType(),fldNode,entityType.getExtendName() + '.' + property.getName(), parameter.isDynamicText());
                    if(refNodes.size() > 0){
                        entityFldNodes.addAll(refNodes);
                        // A basedata field that failed the filter is added only when it has
                        // matching referenced fields, and after them; a matched one is already in
                        // the list.
                        if (!matched){
                            entityFldNodes.add(fldNode);
                        }
                        
                    }
                    
                }
                
            }
            // An entity with no matching fields is dropped together with its node.
            if(entityFldNodes.size() > 0){
                nodes.add(entityNode);
                
                nodes.addAll(entityFldNodes);
            }
        }
        return nodes;
    }

    /*
     * 构建字段树节点
     */
    private static TreeNode BuildFldTreeNode(IDataEntityProperty fldProperty,IDataEntityProperty matchedProperty, Class<?> matchedClassType,TreeNode parentNode, String prefix, boolean isDynamicText) {

        TreeNode fldNode = null;
        boolean isMatch = ResourceFieldUtil.isMatchType(fldProperty, matchedProperty, matchedClassType);
        DynamicProperty prop = null;
        if(fldProperty instanceof DynamicProperty){
            prop = (DynamicProperty)fldProperty;
        }
        if ( isMatch && prop != null ){
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : (prefix + "." + prop.getName());
            String fldNodeId = fullPropName;
            if(isDynamicText){
                fldNodeId = "{" + fullPropName + "}";
            }
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId,fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * With no sample property and no class every property matches. The early returns for basedata
     * and the loose groups below can turn the result back to true even when the class filter at
     * the top has failed.
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty,IDataEntityProperty matchedProperty, Class<?> matchedClassType){
        boolean isMatch = true;
        // 匹配类型
        if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
            isMatch = false;
        }
        //对于宽泛匹配，规则如下，如果类型为Date or DateTime视为匹配
        //如果为Integer/Decimal/Qty视为匹配
        //如果为Text/MultiLangText/Combo视为匹配
        if (matchedProperty != null ) {
            // The basedata rules apply only when both the sample and the field are basedata
            // properties; any other pair goes to the plain class test in the else branch.
            if (matchedProperty instanceof BasedataProp && fldProperty instanceof BasedataProp) {
                // 基础资料类型继续判断
                BasedataProp bdProp1 =(BasedataProp)matchedProperty;
                BasedataProp bdProp2 = (BasedataProp)fldProperty;
                // 字段是样例属性的同类实例即匹配
                if(matchedProperty.getClass().isInstance(fldProperty)){
                    return true;
                }
                // A field for which bdProp1.isFromSampleMaster(bdProp2) holds also matches at
                // once.
                if(bdProp1.isFromSampleMaster(bdProp2)){
                    return true;
                }
                else if(!StringUtils.equalsIgnoreCase(bdProp1.getBaseEntityId(),bdProp2.getBaseEntityId())){
                    isMatch = false;
                }
            }else if(!matchedProperty.getClass().isInstance(fldProperty)){
                isMatch = false;
            }
            // Loose groups: a field that failed the tests above still matches when it and the
            // sample fall in the same group, dates with date-times, integer, decimal and quantity
            // fields together, or text, multi-language text and combo fields together.
            if(!isMatch && (matchedProperty instanceof DateProp || matchedProperty instanceof DateTimeProp)
                    && (fldProperty instanceof DateProp || fldProperty instanceof DateTimeProp)){
                isMatch = true;
            }else if(!isMatch && (matchedProperty instanceof IntegerProp || matchedProperty instanceof DecimalProp || matchedProperty instanceof QtyProp)
                    && (fldProperty instanceof  IntegerProp || fldProperty instanceof  DecimalProp || fldProperty instanceof QtyProp)) {
                isMatch = true;
            }else if(!isMatch && (matchedProperty instanceof TextProp || matchedProperty instanceof MuliLangTextProp || matchedProperty instanceof ComboProp)
                    && (fldProperty instanceof TextProp || fldProperty instanceof MuliLangTextProp || fldProperty instanceof ComboProp)){
                isMatch = true;
            }
        }
        return isMatch;
    }
    /*
     * Builds the primary key (and entry seq) nodes with changed display names
     */
    private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes, BillTreeBuildParameter parameter){

        if(entityType instanceof MainEntityType){
            TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
            if(idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "ResourceFieldUtil_1", "mmc-mds-common"), entityType.getDisplayName().getLocaleValue()));
                entityFldNodes.add(idNode);
            }
        } else {
            TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
            if(idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%s.内码", "ResourceFieldUtil_2", "mmc-mds-common"), entityType.getDisplayName().getLocaleValue()));
                entityFldNodes.add(idNode);
            }
    
            // Only entries get a seq node, and only when they define a property named seq.
            IDataEntityProperty seqProp = entityType.getProperty("seq");
            if(null != seqProp) {
                TreeNode seqNode = BuildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
                if(seqNode != null) {
                    seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "ResourceFieldUtil_3", "mmc-mds-common"), entityType.getDisplayName().getLocaleValue()));;
                    entityFldNodes.add(seqNode);
                }
            }
        }
        
    }
    
    /**
     * Recursively collects the matching fields of a basedata type, with bdFldNode as their parent,
     * and returns an empty list for a null type. Entry properties are skipped, and nested basedata
     * goes one level deeper with a longer prefix, following the same rules as
     * buildFldCalTreeNodes.
     */
    private static List<TreeNode> BuildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText){
        List<TreeNode> refNodes = new ArrayList<>();
        if(bdType== null){
            return refNodes;
        }
        for(IDataEntityProperty property : bdType.getFields().values()){
            //基础资料不允许包含子分录作为字段引用
            if(property instanceof EntryProp){
                continue;
            }
            TreeNode rfNode = BuildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
            boolean matched = false;
            if(rfNode != null) {
                refNodes.add(rfNode);
                matched = true;
            }
            if(property instanceof BasedataProp){
                if(rfNode == null){
                    // As in buildFldCalTreeNodes, an unfiltered node is built only to serve as the
                    // parent of nested matches.
                    rfNode = BuildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
                }
                BasedataProp bdProp2 = (BasedataProp)property;
                MainEntityType bdType2 = (MainEntityType)bdProp2.getComplexType();
                // The prefix grows by one segment per level: prefix e.material and field unit give
                // e.material.unit for the nested fields.
                String prefix2 = prefix + "." + property.getName();
                List<TreeNode> refNodes2 = BuildBDFldRefPropNodes(bdType2, matchedProperty, matchedClassType, rfNode, prefix2, isDynamicText);
                if(refNodes2.size() > 0){
                    refNodes.addAll(refNodes2);
                    // The nested basedata node is added after its children, and only when it has
                    // at least one matching child.
                    if (!matched){
                        refNodes.add(rfNode);
                    }
                    
                }
            }
        }
        return refNodes;
    }
    /**
     * Prefixes the field's display name with its entry's display name, or with the localized head
     * caption when the parent is not an entry. An entry shown as Details and a field shown as Qty
     * give Details.Qty. Both names go through StringBuilder.append(Object), so a null display name
     * is written as the text null.
     */
    public static String getAbsoluteDisplayPropertyName(IDataEntityProperty property){
        StringBuilder disPlayName = new StringBuilder();
        if ( property.getParent() != null &&  property.getParent() instanceof EntryType ){
            disPlayName.append(property.getParent().getDisplayName()).append('.');
        } else {
            disPlayName.append(ResManager.loadKDString("单据头","ResourceFieldUtil_4","mmc-mds-common")).append('.');
        }
        disPlayName.append(property.getDisplayName());
        return disPlayName.toString();
    }

    /**
     * Keeps only the common functions whose ids appear in supportMethod, removing the others
     * through the iterator of the list getFunctionTypes returns, then serializes the result to
     * XML. An empty array removes every function.
     */
    public static String getFuncsXML(String[] supportMethod) {
        Set<String> functionSet = new HashSet<>(Arrays.asList(supportMethod));
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        Iterator<FunctionType> functionTypeIterator = functionTypes.getFunctionTypes().iterator();
        while (functionTypeIterator.hasNext()){
            FunctionType function = functionTypeIterator.next();
            String functionId = function.getId();
            if ( !functionSet.contains(functionId) ){
                functionTypeIterator.remove();
            }
        }
        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        for(FunctionGroup functionGroup : functionGroups){
            String id = functionGroup.getId();
            // Only the first group whose id is Set, ignoring case, is renamed to the localized
            // aggregate caption.
            if("Set".equalsIgnoreCase(id)){
                functionGroup.setName(new LocaleString(ResManager.loadKDString("聚合函数","ResourceFieldUtil_6","mmc-mds-common")));
                break;
            }
        }
        return FunctionTypes.serializeToXML(functionTypes);
    }


    /**
     * Builds a dotted caption from the properties findPropertys resolves, in path order. A segment
     * with no property, or whose property is not a DynamicProperty, or has no display name, shows
     * its raw key. For path material.number on the head the result is the head caption, then the
     * material caption, then the number caption, joined by dots.
     */
    public static String buildPropFullCaption(EntityType mainType,String fullPropName){
        List<String> captions = new ArrayList<>();
        Map<String,IDataEntityProperty> props = findPropertys(mainType, fullPropName);
        // 补充单据头的标识
        IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
        if(firstProp != null){
            IDataEntityType parentType = null;
            if(firstProp instanceof EntryProp){
                parentType = ((EntryProp) firstProp).getItemType();
                
            }else{
                parentType =  firstProp.getParent();
            }
            // The head caption goes first only when the first property sits on the main entity, or
            // is an entry whose item type is the main entity.
            if(parentType instanceof MainEntityType){
                captions.add(ResManager.loadKDString("单据头","ResourceFieldUtil_5","mmc-mds-common"));
            }
        }
        for(Map.Entry<String,IDataEntityProperty> item : props.entrySet()){
            if(item.getValue() == null){
                captions.add(item.getKey());
            }else{
                IDataEntityProperty property = item.getValue();
                if(property instanceof DynamicProperty){
                    LocaleString displayCaption = ((DynamicProperty)property).getDisplayName();
                    captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
                }else{
                    captions.add(item.getKey());
                }
            }
        }
        return StringUtils.join(captions.toArray(),".");
    }
    
    //a.b.c.d get the array【a,b,c,d】
    public static Map<String,IDataEntityProperty> findPropertys(EntityType mainType,String fullPropName){
        // Insertion order keeps the entries in path order, which buildPropFullCaption relies on.
        Map<String,IDataEntityProperty> props = new LinkedHashMap<>();
        // 对自定义的单据实体进行支持，忽略大小写
        if(mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)){
            props.put(fullPropName,mainType.getPrimaryKey());
            return props;
        }
        IDataEntityProperty prop = null;
        String[] keys = fullPropName.split("\\.");
        List<String> unknowKeys =  new ArrayList<>( 16 );
        String key1 = null;

        int index = 0;
        boolean flag = false;
        // key1 is the first segment that differs from the entity's extend name and index is its
        // position, so a leading extend-name segment is skipped.
        for (int i = 0; i < keys.length; i++) {
            unknowKeys.add(keys[i]);
            if (!flag && !keys[i].equals(mainType.getExtendName())) {
                key1 = keys[i];
                index = i;
                flag = true;
            }

        }
        
        int nextKeyIndex = index + 1;
        // A single segment maps to its property, or to null when it is not found.
        if(keys.length == 1){
            prop = mainType.findProperty(key1);
            if(prop != null){
                props.put(key1,prop);
            }else{
                props.put(key1,null);
            }
            unknowKeys.clear();
        }else if(keys.length > 1){
            prop = mainType.findProperty(key1);
            // When the first segment is unknown, the whole path is stored once with a null value,
            // and nothing further is resolved.
            if(prop == null){
                props.put(fullPropName,null);
                unknowKeys.clear();
            }else{
                props.put(key1,prop);
                unknowKeys.remove(0);
                String key2 = keys[nextKeyIndex];
                // After an entry, the next segment is first looked up as its own name and then as
                // entry.field. The index moves on even when both fail, and prop then stays null,
                // so no basedata step follows.
                if(prop instanceof EntryProp){
                    prop = mainType.findProperty(key2);
                    if(prop == null){
                        prop = mainType.findProperty(key1 + "." + key2);
                    }
                    ++ nextKeyIndex;
                    if(prop != null){
                        props.put(key2,prop);
                        unknowKeys.remove(0);
                    }
                }
                // At most two basedata levels are followed: for entryentity.material.number the
                // entry, then material, then number in material's base entity are resolved.
                // Segments beyond those are ignored.
                if(prop instanceof BasedataProp && keys.length > nextKeyIndex){
                    //考虑基础资料上就是自己的ID
                    key2 = keys[nextKeyIndex];
                    ++ nextKeyIndex;
                    BasedataProp bdProp1 = (BasedataProp)prop;
                    MainEntityType baseEntityType1 = (MainEntityType)bdProp1.getComplexType();
                    // A segment equal to the base entity's primary key name resolves to that key
                    // directly.
                    if(baseEntityType1.getPrimaryKey().getName().equals(key2)){
                        prop = baseEntityType1.getPrimaryKey();
                    }else{
                        prop = baseEntityType1.findProperty(key2);
                    }
                    // An unresolved segment is left out of the map rather than stored as null, and
                    // resolution stops there.
                    if(prop  != null){
                        props.put(key2,prop);
                        unknowKeys.remove(0);
                    }
                    if(prop instanceof  BasedataProp && keys.length > nextKeyIndex){
                        String key3 = keys[nextKeyIndex];
                        ++ nextKeyIndex;
                        BasedataProp bdProp2 = (BasedataProp)prop;
                        MainEntityType baseEntityType2 = (MainEntityType)bdProp2.getComplexType();
                        if(baseEntityType2.getPrimaryKey().getName().equals(key3)){
                            prop = baseEntityType2.getPrimaryKey();
                        }else {
                            prop = baseEntityType2.findProperty(key3);
                        }
                        if(prop  != null){
                            props.put(key3,prop);
                            unknowKeys.remove(0);
                        }
                    }
                }

            }
        }
        if(unknowKeys.size() > 0){
        }
        return props;
    }

    /**
     * 构造与属性对应的字段类型名称
     */
    public static String getMetaDataFieldType(DynamicProperty dynamicProperty) {
        String typeName = null;
        if (dynamicProperty instanceof TimeProp) {
            typeName = EntityFieldTypeEnum.getName(TimeProp.class);
        } else if (dynamicProperty instanceof LargeTextProp) {
            typeName = EntityFieldTypeEnum.getName(LargeTextProp.class);
        } else if (dynamicProperty instanceof MuliLangTextProp) {
            typeName = EntityFieldTypeEnum.getName(MuliLangTextProp.class);
        } else if (dynamicProperty instanceof TextAreaProp) {
            typeName = EntityFieldTypeEnum.getName(TextAreaProp.class);
        } else if (dynamicProperty instanceof TextProp) {
            typeName = EntityFieldTypeEnum.getName(TextProp.class);
        } else if (dynamicProperty instanceof BigIntProp) {
            typeName = EntityFieldTypeEnum.getName(BigIntProp.class);
        } else if (dynamicProperty instanceof IntegerProp) {
            typeName = EntityFieldTypeEnum.getName(IntegerProp.class);
        } else if (dynamicProperty instanceof PriceProp) {
            typeName = EntityFieldTypeEnum.getName(PriceProp.class);
        } else if (dynamicProperty instanceof DateTimeProp) {
            typeName = EntityFieldTypeEnum.getName(DateTimeProp.class);
        } else if (dynamicProperty instanceof QtyProp) {
            typeName = EntityFieldTypeEnum.getName(QtyProp.class);
        } else if (dynamicProperty instanceof BooleanProp) {
            typeName = EntityFieldTypeEnum.getName(BooleanProp.class);
        } else if (dynamicProperty instanceof CreaterProp) {
            typeName = EntityFieldTypeEnum.getName(CreaterProp.class);
        } else if (dynamicProperty instanceof ModifierProp) {
            typeName = EntityFieldTypeEnum.getName(ModifierProp.class);
        } else if (dynamicProperty instanceof MainOrgProp) {
            typeName = EntityFieldTypeEnum.getName(MainOrgProp.class);
        } else if (dynamicProperty instanceof OrgProp) {
            typeName = EntityFieldTypeEnum.getName(OrgProp.class);
        } else if (dynamicProperty instanceof MaterielProp) {
            typeName = EntityFieldTypeEnum.getName(MaterielProp.class);
        } else if (dynamicProperty instanceof GroupProp) {
            typeName = EntityFieldTypeEnum.getName(GroupProp.class);
        } else if (dynamicProperty instanceof FlexProp) {
            typeName = EntityFieldTypeEnum.getName(FlexProp.class);
        } else if (dynamicProperty instanceof UserProp) {
            typeName = EntityFieldTypeEnum.getName(UserProp.class);
        } else if (dynamicProperty instanceof BasedataProp) {
            typeName = EntityFieldTypeEnum.getName(BasedataProp.class);
        } else if (dynamicProperty instanceof ItemClassTypeProp) {
            typeName = EntityFieldTypeEnum.getName(ItemClassTypeProp.class);
        } else if (dynamicProperty instanceof ComboProp) {
            typeName = EntityFieldTypeEnum.getName(ComboProp.class);
        } else if (dynamicProperty instanceof DecimalProp) {
            typeName = EntityFieldTypeEnum.getName(DecimalProp.class);
        }
        return typeName;
    }

    /**
     * 获取与属性对应字段类型的默认值
     */
    public static Object getMetaDataFieldDefaultValue(DynamicProperty dynamicProperty) {
        Object defaultValue = null;
        if (dynamicProperty instanceof TimeProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(TimeProp.class);
        } else if (dynamicProperty instanceof LargeTextProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(LargeTextProp.class);
        } else if (dynamicProperty instanceof MuliLangTextProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(MuliLangTextProp.class);
        } else if (dynamicProperty instanceof TextAreaProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(TextAreaProp.class);
        } else if (dynamicProperty instanceof TextProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(TextProp.class);
        } else if (dynamicProperty instanceof BigIntProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(BigIntProp.class);
        } else if (dynamicProperty instanceof IntegerProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(IntegerProp.class);
        } else if (dynamicProperty instanceof PriceProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(PriceProp.class);
        } else if (dynamicProperty instanceof DateTimeProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(DateTimeProp.class);
        } else if (dynamicProperty instanceof QtyProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(QtyProp.class);
        } else if (dynamicProperty instanceof BooleanProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(BooleanProp.class);
        } else if (dynamicProperty instanceof CreaterProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(CreaterProp.class);
        } else if (dynamicProperty instanceof ModifierProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(ModifierProp.class);
        } else if (dynamicProperty instanceof MainOrgProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(MainOrgProp.class);
        } else if (dynamicProperty instanceof OrgProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(OrgProp.class);
        } else if (dynamicProperty instanceof MaterielProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(MaterielProp.class);
        } else if (dynamicProperty instanceof GroupProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(GroupProp.class);
        } else if (dynamicProperty instanceof FlexProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(FlexProp.class);
        } else if (dynamicProperty instanceof UserProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(UserProp.class);
        } else if (dynamicProperty instanceof BasedataProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(BasedataProp.class);
        } else if (dynamicProperty instanceof ItemClassTypeProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(ItemClassTypeProp.class);
        } else if (dynamicProperty instanceof ComboProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(ComboProp.class);
        } else if (dynamicProperty instanceof DecimalProp) {
            defaultValue = EntityFieldTypeEnum.getDefaultValue(DecimalProp.class);
        }
        return defaultValue;
    }


}
