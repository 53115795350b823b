/*
 * Supplies Brazilian Portuguese text for the oracle.jsp message keys as a fixed table of key and
 * text pairs that ListResourceBundle serves by key. Its twenty-one keys are the same as those in
 * the Japanese, Korean and Simplified Chinese tables, so any key found in one of them is found
 * here too.
 */
package oracle.jsp;

import java.util.ListResourceBundle;

/**
 * The _pt_BR suffix means ResourceBundle.getBundle picks this table for Portuguese in Brazil. Any
 * _pt or base-named bundle becomes its parent for keys absent here.
 */
public class LocalStrings_pt_BR extends ListResourceBundle
{
  /**
   * Returns the static table itself rather than a copy.
   */
  public Object[][] getContents()  { return contents; }
  /**
   * Rows are key then text, and {0} and {1} are positional arguments. The backslash-quote escapes
   * put literal double quotes around verdadeiro. file_not_found_exception embeds HTML tags like
   * <p> and <code>, which appear as raw tags in plain-text output.
   */
  static final Object[][] contents =
  {
    { "cannot_reload_page", 
	"<br>Não é possível recarregar o seguinte JSP: {0} <br> Reenvie a solicitação." },
    { "exception_hdr", "Ocorreu a seguinte exceção:" },
    { "requestURI_hdr", "URI de Solicitação:" },
    { "cannot_dispatch_page", 
	"Erro de JspServlet: não é possível despachar o servlet para a seguinte página solicitada: "},
    { "bad_encoding", 
	"Codificação inválida especificada: {0} esperava, mas {1} foi recebida." },
    { "jspError_hdr", "Ocorreu o seguinte erro JSP:" },
    { "file_not_found_exception", 
	"java.io.FileNotFoundException:<p>Definir o parâmetro inicial <code>debug_mode</code> para \"verdadeiro\" para ver a mensagem de exceção completa."},
    { "timeout_fatal", 
	"Ocorreu um erro fatal no Thread de Timeout de Jsp." },
    { "bad_page_encoding", 
	"Codificação inválida {0} especificada para a página {1}." },
    { "oraJspHdr", "Erro do OracleJSP:" },
    { "error_invoking", 
	"Erro ao chamar o seguinte: {0}" },
    { "null_servletpath", 
	"O argumento servletPath não pode ser nulo." },
    { "zombie_page", 
	"Não é possível obter uma instância de página JSP de uma página que está sendo destruída." },
    { "invalid_application", 
	"Não é possível recuperar Objeto HttpApplication" },
    { "undefined_main_mode", 
	"Parâmetro main_mode indefinido foi especificado:{0}" },
    { "undefined_generic_servlet_mode", 
	"Foi especificado um parâmetro do modo do servlet genérico indefinido:{0}" },
    { "truncated_class", 
	"Não é possível carregar a página devido à classe truncada ou danificada" },
	{ "invalid_jsr45_debug_value", "{0} não é um valor válido para depuração JSR45. Use nenhum, arquivo ou classe " },
    { "invalid_tags_reuse_webXml", "{0} não é um valor válido para reutilização de tag. Use período de compilação, período de compilação com release ou nenhum " },
    { "invalid_tags_reuse_orionWebXml", "{0} não é um valor válido para reutilização de tag. Use período de compilação, período de compilação com release ou nenhum " },
    { "set_debug_mode", 
	"Definir o parâmetro init-param debug_mode para \"verdadeiro\" para ver a mensagem de exceção completa." }
  };
}
