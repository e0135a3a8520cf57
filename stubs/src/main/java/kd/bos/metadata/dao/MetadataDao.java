// Stands in for the platform: reads designer metadata by id.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.standin.Meta;
import kd.bos.standin.StandInDb;

/**
 * The designer metadata is derived from the entity metadata (metadata/ENTITY.json). Each entity
 * gets a metadata id on first request. A bill (an entity with a billno field) has a BillEntity
 * root, whose bill-type parameter form is the JSON's "billTypePara".
 */
public class MetadataDao {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final Map<String, String> NUMBERS = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** The id of the metadata with the number (entity or form name), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null || !Meta.exists(number)) {
            return null;
        }
        return IDS.computeIfAbsent(number.toLowerCase(), n -> {
            String id = ID.genStringId();
            NUMBERS.put(id, n);
            return id;
        });
    }

    /** The designer metadata (an EntityMetadata for MetaCategory.Entity), or null for an unknown id. */
    public static Object readMeta(String id, MetaCategory category) {
        String number = id == null ? null : NUMBERS.get(id);
        return number == null ? null : build(number);
    }

    /** The metadata as it runs, with extensions merged (an EntityMetadata for MetaCategory.Entity). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        // The stand-in has no extensions, so the runtime metadata is the designer metadata.
        return readMeta(id, category);
    }

    private static EntityMetadata build(String number) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        MainEntity root;
        if (type.getProperties().get("billno") != null) {
            BillEntity bill = new BillEntity();
            JSONObject js = JSON.parseObject(StandInDb.resource("metadata/" + number + ".json"));
            bill.setBillTypePara(js.getString("billTypePara"));
            root = bill;
        } else {
            root = new MainEntity();
        }
        root.setKey(type.getName());
        EntityMetadata meta = new EntityMetadata();
        meta.setRootEntity(root);
        meta.getItems().add(root);
        addItems(meta, type);
        return meta;
    }

    /** The entity's fields, then each entry followed by its own items. */
    private static void addItems(EntityMetadata meta, EntityType type) {
        for (IDataEntityProperty p : type.getFields().values()) {
            if (!(type instanceof EntryType && "seq".equals(p.getName()))) {
                meta.getItems().add(item(p.getName()));
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                meta.getItems().add(item(p.getName()));
                addItems(meta, (EntityType) ((EntryProp) p).getItemType());
            }
        }
    }

    private static EntityItem<?> item(String key) {
        EntityItem<Object> item = new EntityItem<>();
        item.setKey(key);
        return item;
    }
}
