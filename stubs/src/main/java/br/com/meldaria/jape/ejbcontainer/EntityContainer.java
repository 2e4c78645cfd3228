// Stand-in for the ERP host's entity container (not the real product): named only as a parameter type.
package br.com.meldaria.jape.ejbcontainer;

public class EntityContainer {
}
