/*
 * Resolves a form number to its entity metadata id, reads that metadata and returns its root
 * entity, or null when no metadata is read.
 */
package kd.mmc.mds.common.helper;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;

public class MetaDataHelper {
  /**
   * 获取实体元数据
   */
  public static MainEntity getMainEntity(String formId){
    String id = MetadataDao.getIdByNumber(formId,MetaCategory.Entity);
    EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
    return meta == null ? null : meta.getRootEntity();
  }
}
