// Stand-in for the ERP host's requested print (not the real product): named only as the element type of the prints
// a bank-slip run hands back.
package br.com.meldaria.modelcore.comercial;

public class ImpressaoSolicitada {
}
