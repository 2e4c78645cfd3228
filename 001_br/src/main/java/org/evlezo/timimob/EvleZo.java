package org.evlezo.timimob;

import com.meldaria.util.StringUtils;

import org.evlezo.Banco;
import org.evlezo.bancos.BancoBrasil;
import org.evlezo.bancos.BancoBrasilia;
import org.evlezo.bancos.BancoDaycoval;
import org.evlezo.bancos.BancoGenerico;
import org.evlezo.bancos.BancoPadrao;
import org.evlezo.bancos.BancoReal;
import org.evlezo.bancos.BancoSafra;
import org.evlezo.bancos.Banestes;
import org.evlezo.bancos.Banrisul;
import org.evlezo.bancos.Bansicredi;
import org.evlezo.bancos.Bradesco;
import org.evlezo.bancos.CaixaEconomica;
import org.evlezo.bancos.Cecred;
import org.evlezo.bancos.Citibank;
import org.evlezo.bancos.Credisis;
import org.evlezo.bancos.Hsbc;
import org.evlezo.bancos.Itau;
import org.evlezo.bancos.NossaCaixa;
import org.evlezo.bancos.Santander;
import org.evlezo.bancos.SantanderBanespa;
import org.evlezo.bancos.Unibanco;
import org.evlezo.control.Generator;
import org.evlezo.timimob.bancos.Bancoob;
import org.evlezo.timimob.bancos.Ccb;

public class EvleZo {

	public static final int BANCO_DO_BRASIL = 1;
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
	
	private Generator generator;
	private EvleZoBean boleto;
	private Banco banco;
	
	public EvleZo(EvleZoBean boleto, int codBanco){
		preencheAtributos(boleto, codBanco);
	}
	
	public EvleZo(EvleZoBean boleto, int codBanco, int codPadrao){
		preencheAtributos(boleto, codBanco, codPadrao);
	}
	
	public EvleZo(Generator generator, EvleZoBean boleto, int codBanco){
		preencheAtributos(boleto, codBanco);
		this.generator = generator;
	}
	
	public void preencheAtributos(EvleZoBean boleto, int codBanco){
		this.boleto = boleto;
		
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
	
		this.boleto.setCodigoBarras(this.banco.getCodigoBarras());
		this.boleto.setLinhaDigitavel(this.banco.getLinhaDigitavel());
		this.boleto.setNossoNumeroFormatted(this.banco.getNossoNumeroFormatted());
		this.boleto.setInformacaoBanco(this.banco.getInformacaoBanco());
		
	}
	
	public void preencheAtributos(EvleZoBean boleto, int codBanco, int codPadrao){
		this.boleto = boleto;
		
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
			ex.printStackTrace();
		}
	}
	
}
