/*
 * Picks the bank implementation for a boleto from a numeric code, lets it compute the barcode, the
 * digitable line, the formatted nosso número and the bank information, and writes those four
 * values back into the JBoletoBean. Every constructor goes through one of the preencheAtributos
 * overloads: the two-argument one dispatches on codBanco, the three-argument one builds
 * BancoPadrao when codPadrao equals BANCO_PADRAO. Only the constructor that takes a Generator
 * makes addBoleto and closeBoleto do anything; with the other two the generator stays null and
 * both calls are no-ops.
 */
package org.jboleto.timimob;

import com.meldaria.util.StringUtils;

import org.jboleto.Banco;
import org.jboleto.bancos.BancoBrasil;
import org.jboleto.bancos.BancoBrasilia;
import org.jboleto.bancos.BancoDaycoval;
import org.jboleto.bancos.BancoGenerico;
import org.jboleto.bancos.BancoPadrao;
import org.jboleto.bancos.BancoReal;
import org.jboleto.bancos.BancoSafra;
import org.jboleto.bancos.Banestes;
import org.jboleto.bancos.Banrisul;
import org.jboleto.bancos.Bansicredi;
import org.jboleto.bancos.Bradesco;
import org.jboleto.bancos.CaixaEconomica;
import org.jboleto.bancos.Cecred;
import org.jboleto.bancos.Citibank;
import org.jboleto.bancos.Credisis;
import org.jboleto.bancos.Hsbc;
import org.jboleto.bancos.Itau;
import org.jboleto.bancos.NossaCaixa;
import org.jboleto.bancos.Santander;
import org.jboleto.bancos.SantanderBanespa;
import org.jboleto.bancos.Unibanco;
import org.jboleto.control.Generator;
import org.jboleto.timimob.bancos.Bancoob;
import org.jboleto.timimob.bancos.Ccb;

public class JBoleto {

	public static final int BANCO_DO_BRASIL = 1;
	/**
	 * Carteira and variant constants are small per-bank ordinals (1 to 4) and are not used in the
	 * dispatch below; BB_CART_171812 has the same value as BANCO_DO_BRASIL, so the two families
	 * cannot be told apart by value.
	 */
	public static final int BB_CART_171812 = 1;
	public static final int BB_CART_1621 = 2;
	public static final int BB_CONV_6 = 3;
	public static final int BB_CART_16_18 = 4;
	
	public static final int BANSICREDI = 748;
	public static final int SICREDI_A = 1;
	
	public static final int BRADESCO = 237;
	
	public static final int ITAU = 341;
	
	public static final int BANCO_REAL = 356;
	
	public static final int CAIXA_ECONOMICA = 104;
	
	public static final int UNIBANCO = 409;
	public static final int UNI_CART_20 = 1;
	public static final int UNI_CART_6 = 2;
	
	public static final int HSBC = 399;
	
	public static final int HSBC_CART_8804 = 1;
	public static final int HSBC_CART_8805 = 2;
	public static final int HSBC_CART_QQ = 3;
	public static final int HSBC_CART_1 = 4;

	public static final int NOSSACAIXA = 151; 
	
	public static final int SANTANDER = 353;
	
	public static final int SAFRA = 422;
	
	public static final int CITIBANK = 745;
	
	/**
	 * BANCO_GENERICO (99999) is matched through codBanco, while BANCO_PADRAO (9999) is only
	 * compared with codPadrao in the three-argument overload.
	 */
	public static final int BANCO_GENERICO = 99999; 

	public static final int SANTANDER_BANESPA = 33; 
	
	public static final int BANCOOB = 756;
	
	public static final int BANESTES = 21;
	
	public static final int CECRED = 85;
	
	public static final int BANRISUL = 41;
	
	public static final int CCB = 320;
	
	public static final int BANCO_DE_BRASILIA = 70;
	
	public static final int BANCO_DAYCOVAL = 707;
	
	public static final int CREDISIS = 97;
	
	public static final int BANCO_PADRAO = 9999;
	
	/**
	 * Null unless the Generator constructor was used.
	 */
	private Generator generator;
	private JBoletoBean boleto;
	private Banco banco;
	
	public JBoleto(JBoletoBean boleto, int codBanco){
		preencheAtributos(boleto, codBanco);
	}
	
	public JBoleto(JBoletoBean boleto, int codBanco, int codPadrao){
		preencheAtributos(boleto, codBanco, codPadrao);
	}
	
	/**
	 * preencheAtributos runs before the generator is stored, so the bean already holds its
	 * computed values when addBoleto hands it over.
	 */
	public JBoleto(Generator generator, JBoletoBean boleto, int codBanco){
		preencheAtributos(boleto, codBanco);
		this.generator = generator;
	}
	
	public void preencheAtributos(JBoletoBean boleto, int codBanco){
		this.boleto = boleto;
		
		// Precondition: codBanco must equal one of the bank constants in this chain; otherwise
		// banco keeps its previous value (null on a new instance) and the first getter call below
		// throws NullPointerException.
		if(codBanco==BANCO_DO_BRASIL)
			this.banco = new BancoBrasil(this.boleto);
		else if(codBanco==BRADESCO)
			this.banco = new Bradesco(this.boleto);
		else if(codBanco==ITAU)
			this.banco = new Itau(this.boleto);
		else if(codBanco==BANCO_REAL)
			this.banco = new BancoReal(this.boleto);
		else if(codBanco==CAIXA_ECONOMICA)
			this.banco = new CaixaEconomica(this.boleto);
		else if(codBanco==UNIBANCO)
			this.banco = new Unibanco(this.boleto);
		else if(codBanco==HSBC)
			this.banco = new Hsbc(this.boleto);
		else if(codBanco==NOSSACAIXA)
			this.banco = new NossaCaixa(this.boleto);
		else if(codBanco==SANTANDER)
			this.banco = new Santander(this.boleto);
		else if(codBanco==SANTANDER_BANESPA)
			this.banco = new SantanderBanespa(this.boleto);
		else if(codBanco==BANSICREDI)
			this.banco = new Bansicredi(this.boleto);
		else if(codBanco==BANCO_GENERICO)
			this.banco = new BancoGenerico(this.boleto);
		else if(codBanco==SAFRA)
			this.banco = new BancoSafra(this.boleto);
		else if(codBanco==CITIBANK)
			this.banco = new Citibank(this.boleto);
		else if(codBanco==BANCOOB)
			this.banco = new Bancoob(this.boleto);
		else if(codBanco==BANESTES)
			this.banco = new Banestes(this.boleto);
		else if(codBanco==CECRED)
			this.banco = new Cecred(this.boleto);
		else if(codBanco==BANRISUL)
			this.banco = new Banrisul(this.boleto);
		else if(codBanco==BANCO_DE_BRASILIA)
			this.banco = new BancoBrasilia(this.boleto);
		else if(codBanco==BANCO_DAYCOVAL)
			this.banco = new BancoDaycoval(this.boleto);
		else if(codBanco==CREDISIS)
			this.banco = new Credisis(this.boleto);
		else if(codBanco==CCB)
			this.banco = new Ccb(this.boleto);
	
		// The bean's input fields must be set before this point: the four results are read once
		// and stored as strings, so later changes to agencia, nossoNumero or valor do not update
		// them.
		this.boleto.setCodigoBarras(this.banco.getCodigoBarras());
		this.boleto.setLinhaDigitavel(this.banco.getLinhaDigitavel());
		this.boleto.setNossoNumeroFormatted(this.banco.getNossoNumeroFormatted());
		this.boleto.setInformacaoBanco(this.banco.getInformacaoBanco());
		
	}
	
	public void preencheAtributos(JBoletoBean boleto, int codBanco, int codPadrao){
		this.boleto = boleto;
		
		// codBanco is not checked here; any code is passed on as text to BancoPadrao, and a
		// codPadrao other than BANCO_PADRAO leaves banco unassigned.
		if(codPadrao==BANCO_PADRAO)
			this.banco = new BancoPadrao(this.boleto,StringUtils.stringZero(codBanco, 3));	
	
		this.boleto.setCodigoBarras(this.banco.getCodigoBarras());
		this.boleto.setLinhaDigitavel(this.banco.getLinhaDigitavel());
		this.boleto.setNossoNumeroFormatted(this.banco.getNossoNumeroFormatted());
		this.boleto.setInformacaoBanco(this.banco.getInformacaoBanco());
		
	}
	
	public void addBoleto(){
		if(this.generator != null){
			this.generator.addBoleto(this.boleto, this.banco);
		}		
	}
	
	public void closeBoleto(String caminho){
		try{
			if(this.generator != null){
				this.generator.closeBoleto(caminho);
			}
		}catch(Exception ex){
			// Failures while closing are printed and swallowed, so the caller cannot tell from
			// this method whether the file at caminho was written.
			ex.printStackTrace();
		}
	}
	
}
