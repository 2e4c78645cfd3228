/*
 * Blocks linking a property to an IPTU record when the same property is already linked to another
 * IPTU record with the same municipal registration and reference. beforeInsert hands the new link
 * to verificarDuplicado, which loads the parent TimIptu by IVIIPTU to read its IPTINSCRICAO and
 * IPTREFERENCIA, then searches the property's existing links for a match.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.List;
import java.util.Map;

public class TimIptuImovelListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        verificarDuplicado(vo);
    }

    public void verificarDuplicado(DynamicVO vo) throws Exception {

        EntityFacadeW dwf = EntityFacadeW.newDWF();
        WrapperVO iptuVO = dwf.findEntityByPrimaryKey("TimIptu", vo.asBigDecimal("IVIIPTU"));

        StringBuilder whereImoveisSB = new StringBuilder();
        whereImoveisSB.append(" SELECT ");
        whereImoveisSB.append(" 	IPT.IPTCODIGO  ");
        whereImoveisSB.append(" FROM TIMIVI IVI ");
        // IVIIPTU here is the stored link's column, so the join reaches the IPTU record of each
        // existing link of the property, not the new one.
        whereImoveisSB.append(" 	INNER JOIN TIMIPT IPT ON IPT.IPTCODIGO = IVIIPTU ");
        whereImoveisSB.append(" WHERE IVIIMOVEL = ? ");
        whereImoveisSB.append(" AND IPTINSCRICAO = ? ");
        // Both references go through TimTruncYear, so they are compared in that normalized form
        // rather than by exact timestamp.
        whereImoveisSB.append(" AND TimTruncYear(IPTREFERENCIA) = TimTruncYear(?) ");

        List<Map<String, Object>> rows = Query.findRows(whereImoveisSB.toString(), new Object[] { vo.asBigDecimal("IVIIMOVEL"), iptuVO.asString("IPTINSCRICAO"), iptuVO.asTimestamp("IPTREFERENCIA") });

        // Any returned row means a conflict; the error is registered under TIM_E01069 and
        // rethrown, which aborts the insert.
        if (!rows.isEmpty())
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01069", new MGEModelException("Esse imóvel já foi vinculado à uma conta de IPTU para a mesma referência e Inscrição Municipal."));

    }

}
