// Stand-in for the ERP host's templates anchor (not the real product): the class beside which the host's message
// templates lie as resources (email.html.template: the photo album e-mail).
package br.com.meldaria.modelcore.templates;

public class TemplateResource {
}
