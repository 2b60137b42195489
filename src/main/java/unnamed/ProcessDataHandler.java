/*
 * Turns parsed XML server responses into app state: static fields, the ticket database, shared
 * preferences and private files. processResponse is the public entry point. It sends error
 * responses to handleError. Otherwise it walks each child of the root's first child and picks a
 * handler by the node name, and for "download" nodes by a substring of the request alias. Callers
 * read results through the static getters, and queued user-facing error text through
 * takePendingMessage. setContext must be called before handling any response that touches
 * resources, preferences, files or the database.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessDataHandler {

	/**
	 * Replaced by a new Vector on each organisation list, so callers holding the old reference
	 * keep stale data.
	 */
	private static Vector organisations = new Vector();
	/**
	 * Holds the latest quote and is overwritten by each later quote response; nothing here resets
	 * it.
	 */
	private static PriceQuote priceResponse = null;
	private static TicketOrder ticketResponse = null;
	private static List areaQualifications = new ArrayList();

	private static Context context = null;

	/**
	 * Holds at most one message: a later setPendingMessage in the same or a later response
	 * overwrites an unread one.
	 */
	private static String pendingMessage = "";
	private static String requestId = "";
	private static String balance = "";

	/**
	 * Set only when a registration response reports mode 0.
	 */
	private static KvpConfig registrationResult = null;

	public static Vector getOrganisations() {
		return organisations;
	}
	
	public static void setContext(Context c) {
		context = c;
	}

	private static void setPendingMessage(String s) {
		pendingMessage = s;
	}

	/**
	 * Node names are matched with contains() and are case-sensitive, so
	 * "preisAuskunftProzessResponse" does not also match "auskunftProzessResponse". The news pass
	 * after the main loop runs even when the error branch was taken.
	 */
	public static void processResponse(Element root, HttpsRequestHandler request) {

		// Computed before the error check, so the root needs a first child in both branches.
		NodeList nodeList = root.getFirstChild().getChildNodes(); 

		String errType = root.getAttribute("error");
		if (errType != null && errType.length() > 0) {
			
			handleError(root.getFirstChild(), request);
			
		} else {

			Node node, step;
			for (int i = 0; i < nodeList.getLength(); i++) {
				step = nodeList.item(i).getFirstChild();
				if (step.getNodeName().equals("listOrganisation")) {
					loadOrganisations(step);
				} else if (step.getNodeName().equals("stylingInfo")) {
					storeStylingInfo(step, request);
				} else if (step.getNodeName().equals("download")) {
					
					// Order matters: "downloadFileList" is tested before "downloadFile" because
					// any alias containing the first also contains the second.
					if (request.getAlias().contains("downloadLogo")) {
						updateLogo(step, request);
					} else if (request.getAlias().contains("downloadTarife")) {
						updateTariff(step, request, true);
					} else if (request.getAlias().contains("downloadWortliste")) {
						updateWordList(step, request);
					} else if (request.getAlias().contains("downloadTemplate")) {
						updateTemplates(step);
					} else if (request.getAlias().contains("downloadFileList")) {
						storeFiles(step, request);
					} else if (request.getAlias().contains("downloadFile")) {
						updateFile(step, request);
					} else if (request.getAlias().contains("downloadStoerungsmeldung")) {
						storeMessages(step, request);
					} else if (request.getAlias().contains("downloadTopseller")) {
						updateTariff(step, request, false);
					}
					
				} else if (step.getNodeName().contains("auskunftProzessResponse")) {
					AuskunftManager.parseResponse(step);
				} else if (step.getNodeName().contains("hstmonProzessResponse")) {
					AuskunftManager.parseAbfahrtsmonitor(step);
				} else if (step.getNodeName().contains("preisAuskunftProzessResponse")) {

					priceResponse = new PriceQuote(step);
					
				} else if (step.getNodeName().contains("psaProzessResponse")) {

					AuskunftManager.parseRouten(step);
					
				} else if (step.getNodeName().contains("getVBAuskunftIDResponse")) {
					NodeList params = step.getChildNodes();
					for (int j=0;j<params.getLength();j++) {
						node = params.item(j);

						if (node.getNodeName().contains("requestID")) {

							// Only the first requestID child is used; the loop stops there.
							requestId = node.getChildNodes().item(0).getNodeValue();
							break;
						}
					}	

				} else if (step.getNodeName().contains("nutzerFreischalten")) {
					NodeList params = step.getChildNodes();
					for (int j=0;j<params.getLength();j++) {
						node = params.item(j);

						if (node.getNodeName().contains("freischaltCode")) {

							// The activation code, key and organisation id are persisted as config
							// items "uid", "key" and "pkvp".
							TicketDatabase.getInstance(context)
								.setConfigItem("uid", node.getChildNodes().item(0).getNodeValue());
						} else if (node.getNodeName().contains("cryptoKey")) {

							TicketDatabase.getInstance(context)
								.setConfigItem("key", node.getChildNodes().item(0).getNodeValue());
						} else if (node.getNodeName().contains("orgId")) {

							TicketDatabase.getInstance(context)
								.setConfigItem("pkvp", node.getChildNodes().item(0).getNodeValue());
						}
					}	
					
					
				} else if (step.getNodeName().contains("ticketErwerbsProzessResponse")) {
					ticketResponse = new TicketOrder(step);
				} else if (step.getNodeName().contains("getKontostandProzessResponse")) {
					// The balance is the text of the response node's first child, kept as a raw
					// string.
					balance = step.getChildNodes().item(0).getNodeValue();
				} else if (step.getNodeName().contains("syncTicketResponse")) {
					applySyncTicket(step);
				} else if (step.getNodeName().contains("stornoBestaetigung")) {
					Log.i("ProcessDataHandler", "Stornierung bestätigt");
					NotificationHelper.getInstance(context.getApplicationContext()).updateNotification("");
				} else if (step.getNodeName().contains("manageNewsProzessResponse")) {
					// handled after this loop
				} else if (step.getNodeName().contains("tarifVersionResponse")) {
					updateActiveKvp(step);
				} else if (step.getNodeName().contains("retrievePinProzessResponse")) {
					
					// "0" means success and queues nothing, "1" and "2" queue a localized error,
					// and any other value is ignored.
					String pinCode = step.getFirstChild().getNodeValue();
					if (pinCode.compareTo("0") != 0) {
						if (pinCode.compareTo("1") == 0) {
							setPendingMessage(context.getString(R.string.err_inkonsistent));
						} else if (pinCode.compareTo("2") == 0) {
							setPendingMessage(context.getString(R.string.err_inactive));
						}
					}
				} else if (step.getNodeName().contains("registerProzessResponse")) {

					NodeList list = step.getChildNodes();
					for (int j=0; j<list.getLength(); j++) {
						node = list.item(j);
						if (node.getNodeName().compareTo("mode") == 0) {

							// A non-numeric mode throws NumberFormatException out of
							// processResponse. Mode 0 builds the registration result from the
							// whole response. Modes 10 and 11 queue the text of the first "err"
							// sibling. Other modes do nothing.
							switch (Integer.parseInt(node.getFirstChild().getNodeValue())) {
							case 0:
								registrationResult = new KvpConfig(step);
								break;
							case 10:
							case 11:
								for (int k = 0; k<list.getLength(); k++) {
									if (list.item(k).getNodeName().compareTo("err") == 0) {
										setPendingMessage(list.item(k).getFirstChild().getNodeValue());
										break;
									}
								}
								break;
							}
						}
					}
					
				} else if (step.getNodeName().contains("pruefeBonitaetsProzessResponse")) {
					
					NodeList list = step.getChildNodes();
					
					for (int k=0; k < list.getLength(); k++) {
						node = list.item(k);
						
						if (node.getNodeName().compareTo("score") == 0) {
							// A true score ends the scan, so any later errMsg sibling is not
							// shown; a false score lets the loop continue.
							if (Boolean.parseBoolean(node.getFirstChild().getNodeValue()) == true) break;
						} else if (node.getNodeName().compareTo("errMsg") == 0) {
							String errCode = node.getFirstChild().getNodeValue();

							// Unknown codes keep this generic prefix plus a space, while known
							// codes replace it. The explanatory text is appended in both cases.
							String outString = context.getString(R.string.err_schufa_fehlercode) + " ";
							
							if (errCode.compareTo("ERR_SCHUFA_SCORE_NIEDRIG") == 0) {
								outString = context.getString(R.string.err_schufa_score_niedrig);
							} else if (errCode.compareTo("ERR_SCHUFA_SCORE_KEIN") == 0) {
								outString = context.getString(R.string.err_schufa_score_kein);
							} else if (errCode.compareTo("ERR_SCHUFA_VORBEHALT_ADRESSE") == 0) {
								outString = context.getString(R.string.err_schufa_vorbehalt_adresse);
							} else if (errCode.compareTo("ERR_SCHUFA_COUNT") == 0) {
								outString = context.getString(R.string.err_schufa_count);
							} else if (errCode.compareTo("ERR_SCHUFA_GENERIC") == 0) {
								outString = context.getString(R.string.err_schufa_generic);
							}
							
							outString += ": " + context.getString(R.string.err_schufa_text);
							
							setPendingMessage(outString);
						}
					}
				} else if (step.getNodeName().equals("pruefeBlacklistProzessResponse")) {

					NodeList list = step.getChildNodes();
					
					for (int j=0; j<list.getLength(); j++) {
						node = list.item(j);
						if (node.getNodeName().equals("success")) {
							// Only the exact value "false" queues the blacklist message.
							if (node.getFirstChild().getNodeValue().equals("false")) {
								setPendingMessage(context.getString(R.string.err_blacklist_text));
							}
						}
					}
					
				} else if (step.getNodeName().equals("gis")) {
					loadAreaQualifications(step);
				}
			}
		}
		
		// A second pass, so inbox messages are stored after every other step of the same response.
		// A null first child is skipped here.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node step = nodeList.item(i).getFirstChild();
			if (step != null && step.getNodeName().contains("manageNewsProzessResponse")) {
				NodeList params = step.getChildNodes();
				for (int j=0;j<params.getLength();j++) {
					Log.i("ProcessDataHandler", "Ahh, eine neue Mitteilung");
					TicketDatabase.getInstance(context)
						.insertMitteilung(new InboxMessage(params.item(j)));	
				}
			}
			
			// Runs once per child item, whether or not it carried news.
			NotificationHelper.getInstance(context.getApplicationContext()).updateNotification("");
		}
	}

	/**
	 * Rebuilds the list from scratch. Every child must be an element with both "area" and "qual"
	 * attributes, or a NullPointerException is thrown.
	 */
	private static void loadAreaQualifications(Node root) {
		areaQualifications.clear();
		
		NodeList sets = root.getChildNodes();
		for (int i=0; i < sets.getLength(); i++) {
			NamedNodeMap attributes = sets.item(i).getAttributes();
			
			Node tile = attributes.getNamedItem("area");
			Node qual = attributes.getNamedItem("qual");
			
			areaQualifications.add(new GisObject(tile.getNodeValue(), qual.getNodeValue()));
		}	
	}

	/**
	 * Writes the last non-empty Base64 blob as a PNG named after the organisation id taken from
	 * the request alias. An empty blob writes nothing, and write errors are silently dropped.
	 */
	private static void updateLogo(Node step, HttpsRequestHandler request) {
		NodeList nodeList = step.getChildNodes();
		String encoded = "";

		for (int j = 0; j < nodeList.getLength(); j++) {
			Node node = nodeList.item(j);
			if (node.getNodeName().compareTo("blob") == 0
					&& node.hasChildNodes()) {
				encoded = node.getChildNodes().item(0).getNodeValue();
			}
		}

		if (encoded.length() > 0) {
			
			String an = request.getAlias();
			// For an alias containing kvpId="42", the 7 characters of kvpId=" are skipped and the
			// text up to the next quote parses to 42.
			int kvpStart = an.indexOf("kvpId=\"");
			int compValue = ActiveSelection.activeKvp;

			try {
				compValue = Integer.parseInt(an.substring(kvpStart + 7,
						an.indexOf("\"", kvpStart + 7)));
				
			} catch (NumberFormatException ne) {
				// A non-numeric id falls back to the currently active organisation.
				compValue = ActiveSelection.activeKvp;
			}
			
			String filename = "logo_"
					+ GlobalUtil.padNumber(compValue, 5) + ".png";
			// The old file is removed first so the new logo fully replaces it.
			context.deleteFile(filename);
			FileOutputStream out;
			try {
				out = context.openFileOutput(filename,
						Context.MODE_PRIVATE);
				out.write(Base64Util.decode(encoded));
				out.close();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}
		}

	}

	/**
	 * Synchronized on the class, so two tariff downloads cannot interleave their store updates.
	 * With isSynced true the blob replaces the whole tariff; with false it only updates the
	 * top-sellers. Either way the blob is stored and the organisation is made active.
	 */
	private static synchronized void updateTariff(Node step, HttpsRequestHandler request, boolean isSynced) {
		NodeList params = step.getChildNodes();
		String encoded = "";

		for (int j=0;j<params.getLength();j++) {
			Node node = params.item(j);
			if (node.getNodeName().compareTo("blob") == 0) {
				// A blob element without children throws here, unlike updateLogo, which checks
				// hasChildNodes.
				encoded = node.getChildNodes().item(0).getNodeValue();
			}
		}

		// Make sure the navigator uses the current tariff store
		TicketNavigator.setTicketStore(TariffStore.getInstance(context));
		
		if (isSynced) {
			TicketNavigator.getTicketStore(context).initFromString(encoded);
		} else {						// Only in case of top-sellers
		
			// Use the new top-sellers if there are any, otherwise clear them
			if (StringUtils.hasContent(encoded)) {
				TicketNavigator.getTicketStore(context).initTopsellers(encoded);
			} else 
				TicketNavigator.getTicketStore(context).clearTopsellers();
			} 
		
		// The alias must contain kvpId="...", or indexing [1] fails. For kvpId="17" the split
		// leaves 17" and the substring keeps 17.
		String kvpId = request.getAlias().split("kvpId=\"")[1];
		kvpId = kvpId.substring(0, kvpId.indexOf("\""));
		
		
		TicketDatabase.getInstance(context).storeTarif(Integer.parseInt(kvpId), encoded, isSynced);
		GlobalUtil.setActiveKvp(context, Integer.parseInt(kvpId));
	}

	public static PriceQuote getPriceResponse() {
		return priceResponse;
	}
	
	/**
	 * Compares the server's organisation and version attributes with the stored ACTIVE_KVP, which
	 * defaults to -1. Nothing happens unless both attributes exist, and an unparsable kvp value
	 * counts as 0.
	 */
	private static void updateActiveKvp(Node child) {
		NamedNodeMap attributes = child.getAttributes();
		SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
		
		Node kvpNode = attributes.getNamedItem("kvp");
		Node sunrise = attributes.getNamedItem("version");
		
		if (kvpNode != null && sunrise != null) {
			int kvpSize = 0;
			try {
				kvpSize = Integer.parseInt(kvpNode.getNodeValue());
			} catch (NumberFormatException ne) {}
			
			String versionSize = sunrise.getNodeValue();
			
			// A different organisation resets the active organisation, its tariff version and the
			// structure version from the manifest meta-data key "tmsv".
			if (kvpSize != settings.getInt("ACTIVE_KVP", -1)) {
				Log.e("ProcessDataHandler", "Kein Aktiver KVP? " + kvpSize + ", " + settings.getInt("ACTIVE_KVP", -1));
				
				SharedPreferences.Editor editor = settings.edit();
	            editor.putInt("ACTIVE_KVP", kvpSize);
	            editor.putString("ACTIVE_TM_VERSION", versionSize);
	            
	            try {
					ApplicationInfo ai = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					Bundle aBundle = ai.metaData;
					editor.putString("TARIF_STRUKTUR_VERSION", aBundle.getString("tmsv"));
				} catch (NameNotFoundException e) {}
	            // The NameNotFoundException is swallowed, so the editor is still committed without
	            // the structure version.
	            editor.commit();
				
			} else {
				
				// For the same organisation, only the version is updated, and only when it differs
				// from the loaded tariff store's version.
				if (versionSize.compareTo(TariffStore.getInstance(context).getVersion()) != 0) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("ACTIVE_TM_VERSION", versionSize);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Tags each "file" element with the stored active organisation, or -1 if none is set, and
	 * hands the whole list to syncDocuments for that organisation.
	 */
	private static void storeFiles(Node node, HttpsRequestHandler request) {
		
		SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
		int kvpCode = settings.getInt("ACTIVE_KVP", -1);
		
		Vector<KvpDocument> documents = new Vector<KvpDocument>();
		NodeList list = node.getChildNodes();
		
		for (int i=0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeName().compareTo("file") == 0) {
				
				KvpDocument kd = new KvpDocument(kvpCode, child);	
				documents.add(kd);
				
			}
		}		
		
		TicketDatabase.getInstance(context).syncDocuments(kvpCode, documents);
	}

	public static TicketOrder getTicketResponse() {
		return ticketResponse;
	}

	/**
	 * Attributes "name", "urlregister" and "id" are required, and id must be numeric;
	 * "listsToShowIn" is optional and defaults to an empty string.
	 */
	private static void loadOrganisations(Node firstChild) {

		NodeList orgList = firstChild.getChildNodes();
		organisations = new Vector(orgList.getLength());
		for (int x = 0; x < orgList.getLength(); x++) {
			NamedNodeMap orgAttributes = orgList.item(x).getAttributes();
			String name = orgAttributes.getNamedItem("name").getNodeValue();
			String urlRegister = orgAttributes.getNamedItem("urlregister")
					.getNodeValue();
			String kvpId = orgAttributes.getNamedItem("id").getNodeValue();
			
			String listInstances = "";
			if (orgAttributes.getNamedItem("listsToShowIn") != null) {
				listInstances = orgAttributes.getNamedItem("listsToShowIn").getNodeValue();
			}
			
			organisations.add(new Item(name, urlRegister, Integer
					.parseInt(kvpId), "", listInstances));
		}

	}

	/**
	 * Collects only "message" elements and replaces the stored fault messages of the active
	 * organisation with them.
	 */
	private static void storeMessages(Node node, HttpsRequestHandler request) {

		SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
		int kvpCode = settings.getInt("ACTIVE_KVP", -1);

		Vector<MessageRecord> messages = new Vector<MessageRecord>();
		NodeList list = node.getChildNodes();

		for (int i=0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeName().compareTo("message") == 0) {

				MessageRecord ms = new MessageRecord(child);	
				messages.add(ms);

			}
		}		

		TicketDatabase.getInstance(context).updateStoerungen(kvpCode, messages);
	}
	
	public static String getBalance() {
		return balance;
	}
	
	/**
	 * Each "template" element carries Base64 HTML in its first child. It is written as
	 * template_<kvp>_<pv>.html, with both ids zero-padded to 5 via GlobalUtil.padWithZeros. Write
	 * errors are ignored.
	 */
	private static void updateTemplates(Node step) {
		NodeList nodeList = step.getChildNodes();
		for (int p=0; p < nodeList.getLength(); p++) {
			
			Node node = nodeList.item(p);
			if (node.getNodeName().compareTo("template") == 0) {
				
				NamedNodeMap attr = node.getAttributes();
				
				String pvVal = attr.getNamedItem("pv").getNodeValue();
				String kvpVal = attr.getNamedItem("kvp").getNodeValue();
				
				String encoded = node.getChildNodes().item(0).getNodeValue();
				
				String filename = "template_" + 
					GlobalUtil.padWithZeros(kvpVal, 5) + "_" +
					GlobalUtil.padWithZeros(pvVal, 5) + ".html";
				 
				context.deleteFile(filename);
				FileOutputStream out;
				try {
					out = context.openFileOutput(filename, Context.MODE_PRIVATE);
					out.write(Base64Util.decode(encoded));
					out.close();
				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Styling is saved under the active organisation, and only then is ThemeColors reloaded so it
	 * reads the new values.
	 */
	private static void storeStylingInfo(Node step, HttpsRequestHandler request) {

		SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
		int kvpId = settings.getInt("ACTIVE_KVP", -1);
		
		StyleInfo info = new StyleInfo();
		info.parseNode(step);
		TicketDatabase.getInstance(context).saveStyling(kvpId, info);
		ThemeColors.reload(context);
	}


	public static List getAreaQualifications() {
		return areaQualifications;
	}


	/**
	 * Stores received permits, confirms each one to the server, clears the barcodes of ids listed
	 * as invalid and finally deletes expired permits. The sync time defaults to now and is
	 * replaced by the server's systemDate when present.
	 */
	private static void applySyncTicket(Node step) {

		Calendar sync = Calendar.getInstance();

		NodeList list = step.getChildNodes();
		Node node;

		Vector<Permit> berechtigungen = new Vector<Permit>();
		Vector<String> invalidIds = new Vector<String>();

		for (int i = 0; i < list.getLength(); i++) {
			node = list.item(i);	

			// Logging only. Nodes without a text child throw here, and the exception is swallowed
			// so parsing continues.
			try {
				Log.d("ProcessDataHandler", node.getNodeName() + ": " + node.getChildNodes().item(0).getNodeValue());
			} catch (Exception ne) {}

			if (node.getNodeName().compareTo("systemDate") == 0) {
				sync = DateUtil.parseXmlDate(node.getChildNodes().item(0).getNodeValue());
			}

			else if (node.getNodeName().compareTo("berechtigungen") == 0) {

				NodeList result = node.getChildNodes();
				for (int p = 0; p < result.getLength(); p++) {

					Node option = result.item(p);
					Log.i("ProcessDataHandler", LogFormatter.toXmlString(option));

					if (option.getNodeName().compareTo("berechtigung") == 0) {
						berechtigungen.add(new Permit(option));
					} 
				}

			} else if (node.getNodeName().compareTo("ungueltig") == 0) {
				NodeList result = node.getChildNodes();
				for (int p=0; p < result.getLength(); p++) {
					// Each child of "ungueltig" holds one ticket id as its first text node.
					invalidIds.add(result.item(p).getChildNodes().item(0).getNodeValue());
				}
			}
		}

		// Each permit is stored before its confirmation request is sent. The FetchTask arguments
		// are the ticket id, the action "confirmTicket" and null.
		for (Permit permit : berechtigungen) {
			TicketDatabase.getInstance(context).storeBerechtigung(permit);
			// Berechtigungsempfang bestätigen
			new FetchTask(new TicketConfirmListener(), null, "generic.TicketBestaetigungProzess").execute(
					permit.getTicketId(),
					"confirmTicket",
					null);
		}
		
		for (String invalid : invalidIds) {
			TicketDatabase.getInstance(context).clearBerechtigungBarcode(invalid);
		}

		// Erst jetzt altes löschen.
		
		if (sync != null) {
			TicketDatabase.getInstance(context).deleteExpiredBerechtigungen(sync);
		}

		NotificationHelper.getInstance(context.getApplicationContext()).updateNotification("");
	}
	
	@SuppressLint("WorldReadableFiles")
	private static void updateFile(Node step, HttpsRequestHandler request) {
		Log.d("ProcessDataHandler", request.getAlias());
		
		try {
			NodeList params = step.getChildNodes();
			String fileContent = "";
			
			for (int j=0;j<params.getLength();j++) {
				Node node = params.item(j);
				if (node.getNodeName().compareTo("blob") == 0) {
					fileContent = node.getChildNodes().item(0).getNodeValue();
				}
			}
			

			String alias = request.getAlias();
			int kvpPosition = alias.indexOf("kvpId");
			int kvpQuote = alias.indexOf("\"", kvpPosition);
			int kvpId = Integer.parseInt(alias.substring(kvpQuote+1, alias.indexOf("\"", kvpQuote+1)));
			
			// The leading space keeps this search from matching some other attribute that merely
			// ends in "fileName".
			int namePosition = alias.indexOf(" fileName");
			int nameQuote = alias.indexOf("\"", namePosition);
			String fileName = alias.substring(nameQuote+1, alias.indexOf("\"", nameQuote+1));
			
			int typePosition = alias.indexOf(" fileType");
			int typeQuote = alias.indexOf("\"", typePosition);
			String fileType = alias.substring(typeQuote+1, alias.indexOf("\"", typeQuote+1));
			
			KvpDocument target = new KvpDocument(kvpId, fileName, fileType);
			target.save();
			Log.d("ProcessDataHandler", "fileName = " + target.getFileName());
			
			context.deleteFile(target.getFileName());
			FileOutputStream out;
			
			try {
				out = context.openFileOutput(target.getFileName(), Context.MODE_PRIVATE);
				out.write(Base64Util.decode(fileContent));
				out.close();
			} catch (FileNotFoundException e) {
				Log.e("ProcessDataHandler", e.getMessage());
			} catch (IOException e) {
				Log.e("ProcessDataHandler", e.getMessage());
			}
			
		} catch (Exception ne) {
			Log.e("ProcessDataHandler", "updateFile");
			Log.e("ProcessDataHandler", ne.getMessage());
		}
		
	}

	/**
	 * Read-and-clear, so each message is handed out once; an empty string means nothing is
	 * pending.
	 */
	public static String takePendingMessage() {
		String result = pendingMessage;
		pendingMessage = "";
		return result;		
	}

	/**
	 * Creates a table named by joining the alias's kvpId and name, so kvpId="5" name="orte" gives
	 * "5orte". Each child of a "blob" element is then decoded into words and stored.
	 */
	private static void updateWordList(Node node, HttpsRequestHandler request) {
		
		String kvpId = request.getAlias().split("kvpId=\"")[1];
		kvpId = kvpId.substring(0, kvpId.indexOf("\""));
		
		String name = request.getAlias().split("name=\"")[1];
		name = name.substring(0, name.indexOf("\""));
		
		TicketDatabase.getInstance(context).createWortlistTable(kvpId + name);
		
		NodeList nodeList = node.getChildNodes();
		
		for (int i=0; i<nodeList.getLength(); i++) {
			Node step = nodeList.item(i);
			if (step.getNodeName().compareTo("blob") == 0) {

				NodeList hashList = step.getChildNodes();
				for (int p=0; p<hashList.getLength(); p++) {
					step = hashList.item(p);
					String hash = "";
					if (step.hasChildNodes()) hash = step.getChildNodes().item(0).getNodeValue();
					
					// each entry: two-digit length followed by the word
					int pt = 0;
					Vector<String> words = new Vector<String>();
					
					// Each entry is a two-digit length followed by that many characters.
					// "03abc02de" yields "abc" and "de", so words are at most 99 characters. A
					// malformed length throws.
					while (pt < hash.length() ) {
						int size = Integer.parseInt(hash.substring(pt, pt+2));
						pt += 2;
						
						String word = hash.substring(pt, pt+size);
						pt += size;
						
						words.add(word);
					}
					
					TicketDatabase.getInstance(context).storeWortlistEntries(kvpId + name, words);
					
				}
			}
		}
	}

	public static KvpConfig getRegistrationResult() {
		return registrationResult;
	}
	
	
	/**
	 * Information and departure-monitor errors go to AuskunftManager's pending text. All other
	 * processes get the error queued as this class's pending message. The message is the text of
	 * the given node's first child.
	 */
	private static void handleError(Node node, HttpsRequestHandler request) {
		
		if (request.getProcess().compareTo("generic.AuskunftProzess") == 0 ||
				request.getProcess().compareTo("generic.HaltestellenMonitorProzess") == 0) {
			AuskunftManager.setPendingText(node.getFirstChild().getNodeValue());
		} else {
			
			if (request.getProcess().compareTo("generic.ListOrganisationProzess") == 0) {
				setPendingMessage(node.getFirstChild().getNodeValue());	
			} else {
				setPendingMessage(node.getFirstChild().getNodeValue());	
			}
		}
	}

}
