/*
 * Scheduled job that fills in missing GPS coordinates of properties by geocoding their addresses.
 * onTime sets up a SUP authentication, a service context and a low-priority Jape session, then
 * runs resolverCoordenadas and reports any failure message to the scheduler context.
 * resolverCoordenadas takes a resource lock so only one run proceeds at a time. It then selects up
 * to 100 eligible properties, geocodes each through GeocoderResolver and saves the coordinates,
 * using the company's coordinates when geocoding returns none. buildInEstagios fills in the stage
 * filter before the query runs.
 */
package br.com.meldaria.timimob.model.imoveis.geocoderesolver;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class GeocoderResolverHelper implements ScheduledAction {
	
	public void resolverCoordenadas() throws Exception {
		NativeQuery query = new NativeQuery();
		
		// The code treats a null handle as the lock being held by another run, and fails with
		// TIM_E01456 rather than proceeding.
		ResourceLock.LockHandle lhnd = ResourceLock.getLock(getClass().getName(), false);
		if (lhnd == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01456", new MGEModelException("Geocodificação dos imóveis já está em andamento."));
		}
		
		IGeocoderResolver geocoderResolver = null;
		try {
			StringBuilder sql = new StringBuilder();
			
			sql.append(" SELECT  ");
			sql.append(" \tI.IMVCODIGO, ");
			sql.append(" \t${USER.NAME}.TIM_ENDERECO_IMOVEL_MAPS(I.IMVCODIGO) ADDRESS ");
			sql.append(" FROM TIMIMV I ");
			sql.append(" LEFT JOIN TSIEND E ON E.CODEND = I.IMVCODEND ");
			sql.append(" LEFT JOIN TSITEND T ON UPPER(TRIM(T.TIPO)) = UPPER(TRIM(E.TIPO)) ");
			sql.append(" LEFT JOIN TSICID C ON C.CODCID = I.IMVCIDADE ");
			sql.append(" LEFT JOIN TSIBAI B ON B.CODBAI = I.IMVBAIRRO ");
			sql.append(" LEFT JOIN TSIUFS U ON U.CODUF = C.UF ");
			// Selects only properties with no coordinates whose address parts are all filled in;
			// the NOT (...) drops any row that is missing one of them.
			sql.append(" WHERE NVL(I.IMVLATITUDEGPS,0) = 0 ");
			sql.append(" AND NVL(I.IMVLONGITUDEGPS,0) = 0 ");
			sql.append(" AND NOT ((NVL(I.IMVCODEND,0) = 0 AND LENGTH(TRIM(NVL(I.IMVENDERECO,''))) = 0) ");
			sql.append(" \tOR NVL(I.IMVCIDADE,0) = 0 ");
			sql.append("     OR NVL(I.IMVBAIRRO,0) = 0 ");
			sql.append("     OR NVL(C.UF,0) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(E.NOMEEND,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(C.NOMECID,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(B.NOMEBAI,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(U.UF,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(I.IMVNUMERO,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(T.DESCRICAO,''))) = 0 ");
			sql.append("     OR LENGTH(TRIM(NVL(I.IMVCEP,''))) = 0 ");
			sql.append(" ) ");
			sql.append(" AND I.IMVESTAGIO :IN_IMVESTAGIO ");
			// Oldest properties come first. With the 100-row cap below, each run takes the next
			// batch, because saved rows get non-zero coordinates and leave the filter.
			sql.append(" ORDER BY I.IMVDHINC ASC ");
			
			buildInEstagios(sql, ":IN_IMVESTAGIO");

			query.setSql(sql.toString());
			query.setMaxRows(100);
			
			String apiKey = MGEParameters.requiredAsString("mge.core", "mge.chave.libera.mapa.google.gwt");
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			geocoderResolver = new GeocoderResolver(apiKey);
			geocoderResolver.start();
			BigDecimal imbcodigo = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timimblocimv");
			WrapperVO imobiliariaVO = dwf.findByPK("TimImobiliaria", imbcodigo);
			DynamicVO empresaVO = imobiliariaVO.asDymamicVO("Empresa");
			BigDecimal latEmp, lngEmp;
			// Company coordinates are read up front, so a missing or malformed value fails the job
			// before any geocoding. A null reaches the BigDecimal constructor as a
			// NullPointerException (TIM_E01457), and unparseable text as a NumberFormatException
			// (TIM_E01458).
			try {
				latEmp = new BigDecimal(StringUtils.getEmptyAsNull(empresaVO.asString("LATITUDE")));
				lngEmp = new BigDecimal(StringUtils.getEmptyAsNull(empresaVO.asString("LONGITUDE")));
			} catch (NullPointerException e) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01457", new MGEModelException(String.format("As coordenadas no cadastro da empresa '%s' não foram definidas.", empresaVO.getProperty("CODEMP")), e));
			} catch (NumberFormatException e) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01458", new MGEModelException(String.format("As coordenadas no cadastro da empresa '%s' são inválidas.", empresaVO.getProperty("CODEMP")), e));
			}
			
			long lastRequestTime = 0;
			long intervalTime = 25;
			long sleepTime = 0;
			
			for (Map<String, Object> row: query.executeByColName().getRows()) {
				// The timestamp is taken before the request, so the interval counts from the start
				// of geocoding and includes the save.
				lastRequestTime = System.currentTimeMillis();
				
				BigDecimal[] latLng = geocoderResolver.resolve((String) row.get("ADDRESS"));
				
				WrapperVO imovelVO = dwf.findByPK("TimImovel", row.get("IMVCODIGO"));
				
				// Falls back to the company's coordinates when the address could not be resolved
				if (latLng != null) {
					imovelVO.set("IMVLATITUDEGPS", BigDecimalUtil.truncate(latLng[0], 10));
					imovelVO.set("IMVLONGITUDEGPS", BigDecimalUtil.truncate(latLng[1], 10));
				} else {
					imovelVO.set("IMVLATITUDEGPS", BigDecimalUtil.truncate(latEmp, 10));
					imovelVO.set("IMVLONGITUDEGPS", BigDecimalUtil.truncate(lngEmp, 10));
				}
				
				imovelVO.persistInNewTran();
				
				// Keeps at least intervalTime ms between geocoding requests
				sleepTime = (intervalTime - (System.currentTimeMillis() - lastRequestTime));
				
				// Example: a request and save taking 10 ms give 25 - 10 = 15 ms of sleep; taking
				// 30 ms gives -5, so there is no sleep.
				if (sleepTime > 0)
					Thread.sleep(sleepTime);
			}
		} finally {
			// Stop failures are printed and swallowed so that the lock and query resources below
			// are still released.
			try {
				if (geocoderResolver != null)
					geocoderResolver.stop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			ResourceLock.release(lhnd);
			query.releaseResources();
		}
	}

	/**
	 * Turns a comma-separated stage parameter into a quoted IN list and puts it in place of the
	 * placeholder; "A, B" becomes IN ('A','B'), and a quote inside a stage is doubled, so O'X
	 * becomes 'O''X'.
	 */
	private void buildInEstagios(StringBuilder sql, String paramEspaceName) throws Exception {
		String[] estagios = StringUtils.getNullAsEmpty(MGEParameters.requiredAsString("mge.tim", "br.com.meldaria.timimob.parametro.timestdispgeo")).split("\\s*,\\s*");
		StringBuilder inEstagios = new StringBuilder();
		
		for (int i = 0; i < estagios.length; i++) {
			if (i == 0)
				inEstagios.append(" IN (");
			
			inEstagios.append("'");
			inEstagios.append(estagios[i].replace("'", "''"));
			inEstagios.append("'");
			
			if (i + 1 < estagios.length)
				inEstagios.append(",");
			else
				inEstagios.append(") ");
		}
		
		// When the split yields no entries, the placeholder gets a fixed equality test instead, so
		// the SQL stays valid.
		if (inEstagios.length() > 0) {
			sql.replace(sql.indexOf(paramEspaceName), sql.indexOf(paramEspaceName) + paramEspaceName.length(), inEstagios.toString());
		} else {
			sql.replace(sql.indexOf(paramEspaceName), sql.indexOf(paramEspaceName) + paramEspaceName.length(), " = 'XYZ' ");
		}
	}

	@Override
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
		ServiceContext sctx = new ServiceContext(null);
		
		try {
			authInfo.makeCurrent();
			
			sctx.setAutentication(authInfo);
			sctx.makeCurrent();
			
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			JapeContext.setup(authInfo);
			resolverCoordenadas();
		} catch (Throwable e) {
			String errorMessage = ExceptionNavigator.getLastNotEmptyMessage(e);
			ctx.info(errorMessage);
			ctx.log(errorMessage);
			return;
		} finally {
			sctx.unregistry();
			AuthenticationInfo.unregistry();
			JapeSession.close(hnd);
		}
	}

}
