/*
 * Copies an event's entity into a detached DynamicVOPojo by reading every field name the target
 * DAO's SQL provider declares and setting that field's current entity value.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

public class PersistenceEventUtils {

  public static DynamicVO buildVO(PersistenceEvent event) throws Exception {
    DynamicVO vo = new DynamicVOPojo();
    for (String fieldName : event.getTargetDAO().getSQLProvider().getAllFieldsByName().keySet()){
      vo.setProperty(fieldName, event.getEntityProperty(fieldName));
    }
    return vo;
  }
}
