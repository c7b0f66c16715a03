package es.caltelix.sig.ejb;

import cat.gencat.justicia.sig.bo.ParametresBO;
import cat.gencat.justicia.sig.bo.SignaturaBO;
import cat.gencat.justicia.sig.dto.RetornValidacio;
import cat.gencat.justicia.sig.ejb.helper.SIGEJBHelper;
import cat.gencat.justicia.sig.exceptions.InvalidXMLBeanException;
import cat.gencat.justicia.sig.exceptions.SignaturaException;
import cat.gencat.justicia.sig.exceptions.Validacio;
import cat.gencat.justicia.sig.model.SigtbvalidaPend;
import cat.gencat.justicia.sig.util.Constants;
import cat.gencat.justicia.sig.util.Utils;
import cat.gencat.justicia.sig.xmlbeans.AtributCertificatType;
import cat.gencat.justicia.sig.xmlbeans.DadaCertificatType;
import cat.gencat.justicia.sig.xmlbeans.ModeSignaturaType;
import cat.gencat.justicia.sig.xmlbeans.RespostaValidatOSBRequest;
import cat.gencat.justicia.sig.xmlbeans.RespostaValidatOSBRequestDocument;
import cat.gencat.justicia.sig.xmlbeans.RespostaValidatOSBResponseDocument;
import cat.gencat.justicia.sig.xmlbeans.SigValidaSignaturaRetornDocument;
import cat.gencat.justicia.sig.xmlbeans.SignaPdfRequest;
import cat.gencat.justicia.sig.xmlbeans.SignaResponse;
import cat.gencat.justicia.sig.xmlbeans.SignaXadesRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesSimpleRequest;

import java.math.BigInteger;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.SessionContext;

import net.gencat.justicia.logging.ejb.AbstractStatelessSessionBean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

/**
 * Implementacio del Bean del sistema.
 *
 */
public class SIGServiceEJBBean extends AbstractStatelessSessionBean {

	/** serialVersionUID. */
	private static final long serialVersionUID = 2L;

	/**
	 * Objecte BO que s'obte una vegada al crear el bean.
	 */
	private transient SignaturaBO signaturaBO;
	
	/**
	 * Objecte BO que s'obte una vegada al crear el bean.
	 */
	private transient ParametresBO parametresBO;
	
	@Override
	public void setSessionContext(SessionContext ctx) {
		super.setSessionContext(ctx);
		setBeanFactoryLocator(
				ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/beanRefContext.xml"));
		setBeanFactoryLocatorKey("serviceLayer-context");
	}

	@Override
	public void ejbCreate() throws CreateException {
		super.ejbCreate();
	}

	public void onEjbCreate() {
		Log logger = LogFactory.getLog(this.getClass());
		try {
			logger.warn("onEjbCreate(): versio=" + Constants.APLICACIO_VERSIO);
			signaturaBO = (SignaturaBO) getBeanFactory().getBean("signaturaBOBean");
			parametresBO = (ParametresBO) getBeanFactory().getBean("parametresBOBean");
		} catch (RuntimeException rtEx) {
			logger.error("excepció", rtEx);
			throw rtEx;
		}
	}

	public String getVersion() {
		return Constants.APLICACIO_VERSIO;
	}
	
	/**
	 * Permet signar un PDF.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return Una signatura generada o un objecte d'error segons el cas.
	 */
	public SignaResponse signaPdf(final SignaPdfRequest inParam) {
		Collection<XmlError> errors = new ArrayList<XmlError>();
		XmlOptions options = new XmlOptions();
		options.setErrorListener(errors);
		try {
			if(!inParam.validate(options)) throw new InvalidXMLBeanException(errors);
			byte[] result = this.signaturaBO.senseTxSignaPDFAtt(inParam.getDocument(), null);
			SignaResponse response = SignaResponse.Factory.newInstance();
			response.setSignatura(result);
			return response;
		} catch (Exception e) {
			SignaResponse ret = SignaResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	/**
	 * Permet generar una signatura XAdES d'un document o d'un hash.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return Una signatura generada o un objecte d'error segons el cas.
	 */
	public SignaResponse signaXades(final SignaXadesRequest inParam) {
		Collection<XmlError> errors = new ArrayList<XmlError>();
		XmlOptions options = new XmlOptions();
		options.setErrorListener(errors);
		try {
			if(!inParam.validate(options)) throw new InvalidXMLBeanException(errors);
			byte[] result;
			if (inParam.isSetDocument()) {
				result = this.signaturaBO.senseTxSignaDocument(inParam.getDocument());
			} else {
				result = this.signaturaBO.senseTxSignaHashXadesT(inParam.getHash());
			}
			SignaResponse response = SignaResponse.Factory.newInstance();
			response.setSignatura(result);
			return response;
		} catch (Exception e) {
			SignaResponse ret = SignaResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	/**
	 * Permet validar un certificat.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaResponse validaCertificat(final ValidaRequest inParam) {
		try {
			boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
			List<String> transf = SIGEJBHelper.validaRequest2DTO(inParam);
			RetornValidacio result;
			if (validaContraPSIS) {
				result = this.signaturaBO.senseTxValidaCertificat(inParam.getDocument(), transf);
			} else {
				result = this.signaturaBO.senseTxValidaCertificatDummy(inParam.getDocument(), transf);
			}
			ValidaResponse out = ValidaResponse.Factory.newInstance();
			SIGEJBHelper.ompleValidaResponse(out, result);
			return out;
		} catch (Exception e) {
			ValidaResponse ret = ValidaResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	/**
	 * Permet obtenir el DNI asociado a un certificat, solo si pertenece a la llista blanca.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaResponse obteDniCertificatLlistaBlanca(final ValidaRequest inParam) {
		try {
			boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
			List<String> transf = SIGEJBHelper.validaRequestDni2DTO(inParam);
			RetornValidacio result;
			if (validaContraPSIS) {
				result = this.signaturaBO.senseTxObteDniCertificat(inParam.getDocument(), transf);
			} else {
				result = this.signaturaBO.senseTxValidaCertificatDummy(inParam.getDocument(), transf);
			}
			ValidaResponse out = ValidaResponse.Factory.newInstance();
			SIGEJBHelper.ompleValidaResponse(out, result);
			return out;
		} catch (Exception e) {
			ValidaResponse ret = ValidaResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	/**
	 * Permet validar una signatura
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaResponse validaSignaturaPdf(final ValidaRequest inParam) {
		try {
			List<String> transf = SIGEJBHelper.validaRequest2DTO(inParam);
			RetornValidacio result = this.signaturaBO.senseTxValidaSignaturaPdf(inParam.getDocument(), transf);
			ValidaResponse out = ValidaResponse.Factory.newInstance();
			SIGEJBHelper.ompleValidaResponse(out, result);
			return out;
		} catch (Exception e) {
			ValidaResponse ret = ValidaResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	/**
	 * Permet validar una signatura
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaXadesResponse validaSignaturaTramesaXades(final ValidaXadesSimpleRequest inParam) {
		
		// Segons si validem contra el PSIS o no..
		boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
		
		if (validaContraPSIS) {

			try {
				List<String> transf = new ArrayList<String>();
				transf.add("urn:catcert:psis:certificateAttributes:VinculatedPersonName");
				transf.add("urn:catcert:psis:certificateAttributes:VinculatedPersonSurname");
				transf.add("urn:catcert:psis:certificateAttributes:VinculatedPersonNIForNIE");
				RetornValidacio result = this.signaturaBO.senseTxValidaSignaturaXades(inParam.getSignatura(), null, inParam.getHashDocument(), transf, ModeSignaturaType.XADES_C.toString(), null);
				return SIGEJBHelper.validaXadesRequest2Xmlbean(result, ModeSignaturaType.XADES_C.toString());
			} catch (Exception e) {
				ValidaXadesResponse ret = ValidaXadesResponse.Factory.newInstance();
				ret.setError(SIGEJBHelper.tratarException(e, inParam));
				return ret;
			}
		} else {
			// Retornem un resultat de VALID sempre
			ValidaXadesResponse out = ValidaXadesResponse.Factory.newInstance();
			out.setValid(true);
			out.setRaoInvalid(null);
			DadaCertificatType dada = out.addNewDadesCertificat();
			dada.setAtribut(AtributCertificatType.VINCULATED_SURNAME);
			dada.setValor(""); // TODO Revisar si cal retornar algo
			dada = out.addNewDadesCertificat();
			dada.setAtribut(AtributCertificatType.VINCULATED_NIF_OR_NIE);
			dada.setValor(""); // TODO Revisar si cal retornar algo
			dada = out.addNewDadesCertificat();
			dada.setAtribut(AtributCertificatType.VINCULATED_NAME);
			dada.setValor(""); // TODO Revisar si cal retornar algo

			// Posem una nova signatura, un ticket i una data fixa
			out.setNovaSignatura(Utils.getNovaSignatura());
			out.setTicket(Utils.getTicket());
			Calendar cal = Calendar.getInstance();
			cal.set(2019, Calendar.OCTOBER, 22, 7, 42, 30);
			out.setValidaFins(cal);
			
			return out;
		}
	}

	
	/**
	 * Permet validar una signatura i retornar el contingut.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaXadesResponse validaSignaturaXades(final ValidaXadesRequest inParam) {
		try {
			List<String> transf = SIGEJBHelper.validaXadesRequest2DTO(inParam);
			
			String signaturaARetornar = null;
			if(inParam.isSetSignaturaaRetornar()) {
				signaturaARetornar = inParam.getSignaturaaRetornar().toString();
			}
			
			// Segons si validem contra el PSIS o no..
			boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
			RetornValidacio result;
			if (validaContraPSIS) {
				result = this.signaturaBO.senseTxValidaSignaturaXades(inParam.getSignatura(), inParam.getDocumentOriginal(), inParam.getHashDocOriginal(), transf, signaturaARetornar, inParam.getEncodingSig());
			} else {
				// Validació dummy, sense el PSIS.
				result = this.signaturaBO.senseTxValidaSignaturaXadesDummy(inParam.getSignatura(), inParam.getDocumentOriginal(), inParam.getHashDocOriginal(), transf, signaturaARetornar, inParam.getEncodingSig());
			}
			return SIGEJBHelper.validaXadesRequest2Xmlbean(result, signaturaARetornar);
		} catch (Exception e) {
			ValidaXadesResponse ret = ValidaXadesResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	/**
	 * Permet validar una signatura i retornar el contingut.
	 *
	 * @param inParam El document XML que conté la petició
	 * @return el resultat de la validació o un objecte d'error segons el cas.
	 */
	public ValidaXadesAsincronResponse validaSignaturaXadesAsinc(final ValidaXadesAsincronRequest inParam) {
		try {
			List<String> transf = SIGEJBHelper.validaXadesAsincronRequest2DTO(inParam);
			
			String signaturaARetornar = null;
			if(inParam.isSetSignaturaaRetornar()) {
				signaturaARetornar = inParam.getSignaturaaRetornar().toString();
			}

			// Segons si validem contra el PSIS o no..
			boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
			RetornValidacio result;
			if (validaContraPSIS) {
				result = this.signaturaBO.senseTxValidaSignaturaXadesAsinc(inParam.getModul(), inParam.getIdentificadorSolicitud(), inParam.getSignatura(), inParam.getDocumentOriginal(), inParam.getHashDocOriginal(), transf, signaturaARetornar, inParam.getEncodingSig());
			} else {
				// Validació dummy, sense el PSIS.
				result = this.signaturaBO.senseTxValidaSignaturaXadesDummy(inParam.getSignatura(), inParam.getDocumentOriginal(), inParam.getHashDocOriginal(), transf, signaturaARetornar, inParam.getEncodingSig());
			}
			return SIGEJBHelper.validaXadesAsincronRequest2Xmlbean(result, signaturaARetornar);
		} catch (Exception e) {
			ValidaXadesAsincronResponse ret = ValidaXadesAsincronResponse.Factory.newInstance();
			ret.setError(SIGEJBHelper.tratarException(e, inParam));
			return ret;
		}
	}
	
	public RespostaValidatOSBResponseDocument responValidacioOSB(final RespostaValidatOSBRequestDocument inParam) {
		try {
			RespostaValidatOSBRequest req = inParam.getRespostaValidatOSBRequest();
			if (req.isSetVerifyResponse()) {
				this.signaturaBO.senseTxProcessaRespostaValidaOSBAsinc(req.getEntrada(), req.getVerifyResponse());
			} else {
				this.signaturaBO.senseTxProcessaRespostaValidaOSBAsincError(req.getEntrada(), "GENERIC", XmlString.Factory.newValue(req.getExcepcio()));
			}
		} catch (Exception e) {
			Log logger = LogFactory.getLog(this.getClass());
			logger.error("excepció capturada: ", e);
			throw e;
		}
		
		// Generem la resposta a la crida
		RespostaValidatOSBResponseDocument doc = RespostaValidatOSBResponseDocument.Factory.newInstance();
		doc.addNewRespostaValidatOSBResponse();
		return doc;
	}
	
	public int tractarValidacionsPendents() {
		Log logger = LogFactory.getLog(this.getClass());
		
		try {
			
			List<SigtbvalidaPend> peticions = this.signaturaBO.obtenirPendentsValidacio();
			Map<String, String> mapOperacio = this.parametresBO.obtenirMapaCridesOsb();
			
			// Processar totes les trames que estan per processar
			logger.error("(No es error) Obtingudes " + peticions.size() + " peticions de validació pendents per processar");
			for (SigtbvalidaPend peticio : peticions) {
				if(mapOperacio.containsKey(peticio.getId().getModul())){
					this.signaturaBO.senseTxTractaValidacioPendent(peticio, mapOperacio.get(peticio.getId().getModul()));
				} else {
					logger.error("Detectada petició pendent d'un modul no configurat!! Ignorant peticio: " + peticio.getId().getModul() + " " + peticio.getId().getIdPeticio());
				}
			}
			
		} catch (Exception e) {
			logger.error("excepció capturada: ", e);
			return 2;
		}
		return 0;
	}
	
	public byte[] signaPDFAtt(byte[] dades) {
		Log logger = LogFactory.getLog(this.getClass());
		logger.debug("signaPDFAtt()");
		try {
			return this.signaturaBO.senseTxSignaPDFAtt(dades, null);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}
		
	
	public String signaHash(byte[] dades) {
		Log logger = LogFactory.getLog(this.getClass());
		logger.debug("signaHash()");
		try {
			return new String(Base64.encodeBase64(signaturaBO.senseTxSignaHashXadesT(dades)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return "";
		}
	}
	
	public String signaDocument(byte[] dades) {
		Log logger = LogFactory.getLog(this.getClass());
		logger.debug("signaDocument()");
		try {
			return new String(Base64.encodeBase64(signaturaBO.senseTxSignaDocument(dades)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return "";
		}
	}
	
	public SigValidaSignaturaRetornDocument validaSignatura(byte[] signatura, byte[] dades) {
		Log logger = LogFactory.getLog(this.getClass());
		SigValidaSignaturaRetornDocument sigDocumentRet = SigValidaSignaturaRetornDocument.Factory.newInstance();
		SigValidaSignaturaRetornDocument.SigValidaSignaturaRetorn sigDocument = sigDocumentRet.addNewSigValidaSignaturaRetorn();
		try {
			boolean validaContraPSIS = this.parametresBO.obtenirValidaContraPSIS("SIG");
			logger.debug("validaSignatura()");
			logger.warn("validaSignatura(): signatura=" + new String(signatura) + ", dades=" + new String(dades));
			RetornValidacio retVal;
			if (validaContraPSIS) {
				retVal = this.signaturaBO.senseTxEsValidaSignaturaXades(signatura, dades);
			} else {
				retVal = this.signaturaBO.senseTxEsValidaSignaturaXadesDummy(signatura, dades);
			}
			SIGEJBHelper.ompleSigValida(sigDocument, retVal);
			logger.warn("validaSignatura(): retorn=" + sigDocumentRet);
			return sigDocumentRet;
		} catch (SignaturaException sigEx) {
			sigDocument.setCodiRetorn(BigInteger.valueOf(sigEx.getCodiError()));
			sigDocument.setDescRetorn(sigEx.getDescError());
			return sigDocumentRet;
		} catch (Exception ex) {
			sigDocument.setCodiRetorn(BigInteger.valueOf(Validacio.ERR_INESPERAT_SIG.getCodiError()));
			sigDocument.setDescRetorn(Validacio.ERR_INESPERAT_SIG.getDescError());
			return sigDocumentRet;
		}
	}
	
	public String testGetProxySelector() {
		return ProxySelector.getDefault().getClass().getName();
	}
	
	public byte[] signaPDFAtt(byte[] dades, String origenCDA) {
		Log logger = LogFactory.getLog(this.getClass());
		logger.debug("signaPDFAtt() amb origenCDA");
		try {
			return this.signaturaBO.senseTxSignaPDFAtt(dades, origenCDA);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}

	
}
