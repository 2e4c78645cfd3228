/*
 * Prints each message with its type to standard output and stores it as a TimLogEDIBoletos record
 * with LBLLOG and LBLTIPO. The record joins the current transaction when there is one and
 * otherwise gets its own; any failure is printed and swallowed so logging never stops the caller.
 */
package br.com.meldaria.timloteamento.model.boletos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;

public class Logger {

	/**
	 * Uses type "SU"; GeraEDILoteamHelper passes "AV" and "ER" for skipped and failed loteamentos.
	 */
	public static void log(final String logInfo){
		log(logInfo, "SU");
	}

	public static void log(final String logInfo, final String tipo){
		System.out.println(logInfo+", " + tipo);

		JapeSession.TXBlock txBlock = new JapeSession.TXBlock(){
			@Override
			public void doWithTx() throws Exception {
				EntityFacadeW dwf = EntityFacadeW.newDWF();
				DynamicVO logVO = dwf.getDefaultValueObjectInstance("TimLogEDIBoletos");
				logVO.setProperty("LBLLOG", logInfo);
				logVO.setProperty("LBLTIPO", tipo);
				dwf.createEntity("TimLogEDIBoletos", logVO);
			}
		};

		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open(); 
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			//Caso não tenha uma transação, abrir uma
			if (!JapeSession.getCurrentSession().hasTransaction()){
				hnd.execWithTX(txBlock);
			//Caso já tenha uma transação, aproveitar
			}else{
				txBlock.doWithTx();
			}
			
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			JapeSession.close(hnd);
		}

	}

}
