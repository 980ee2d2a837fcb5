/*
 * Reads an XML upgrades manifest from a file name or URL and builds an UpgradesManifest from it.
 * parse() turns a bare file name into a file: URL and loads it with a Xerces DOM parser that does
 * not load external entities or external DTDs. It then checks that the root element is Packages
 * and walks the root's children twice. The first pass handles file version, download URLs,
 * patches, non-NSM client packages and obsolete packages; the second pass handles upgrades, which
 * look up patches by name. Each section handler is a static ManifestSection matched by element
 * name, and container handlers pass each entry to a per-entry handler.
 */
package com.hp.lhn.ou;

import com.hp.lhn.ou.model.ClientComponent;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;
import com.hp.lhn.ou.specialmethod.CheckForBIOS;
import com.hp.lhn.ou.specialmethod.CheckForBootControllerFirmware;
import com.hp.lhn.ou.specialmethod.CheckForDiskFirmware;
import com.hp.lhn.ou.specialmethod.CheckForDiskFirmwareDowngrade;
import com.hp.lhn.ou.specialmethod.CheckForEmulexDriver;
import com.hp.lhn.ou.specialmethod.CheckForEmulexFirmware;
import com.hp.lhn.ou.specialmethod.CheckForFibreChannelFirmware;
import com.hp.lhn.ou.specialmethod.CheckForFirmware;
import com.hp.lhn.ou.specialmethod.CheckForFirmwareDowngrade;
import com.hp.lhn.ou.specialmethod.CheckForILOFirmware;
import com.hp.lhn.ou.specialmethod.SpecialMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Given a file, parse the contents into the appropriate
 * objects described by the {@link UpgradesManifest}.
 *
 */
public class ManifestParser {

	private static final String FILE_VERSION_NODE_NAME = "FileVersion";
	private static final String ROOT_NODE_NAME = "Packages";
	private static final String DOWNLOAD_URLS_NODE_NAME = "DownloadURLs";
	private static final String URL_NODE_NAME = "URL";
	
	private static final String UPGRADES_NODE_NAME = "Upgrades";
	private static final String UPGRADE_NODE_NAME = "Upgrade";
	private static final String VERSION_NODE_NAME = "Version";
	private static final String DESCRIPTION_NODE_NAME = "Description";
	private static final String PREREQUISITE_PATCH_NODE_NAME = "PreRequisitePatch";
	private static final String STAGES_NODE_NAME = "Stages";
	private static final String PLATFORM_NODE_NAME = "Platform";
	private static final String OS_NODE_NAME = "OS";
	private static final String FILENAME_NODE_NAME = "Filename";
	private static final String MD5_NODE_NAME = "MD5";
	private static final String FILESIZE_NODE_NAME = "Filesize";
	private static final String RELEASE_DATE_NODE_NAME = "ReleaseDate";
	private static final String MIN_UPGRADE_FROM_NODE_NAME = "MinUpgradeFrom";
	private static final String MAX_UPGRADE_FROM_NODE_NAME = "MaxUpgradeFrom";
	
	private static final String PATCHES_NODE_NAME = "Patches";
	private static final String PATCH_NODE_NAME = "Patch";
	private static final String EXACT_SANIQ_VERSION_NODE_NAME = "Exact_SANIQ_Version";
	private static final String SANIQ_VERSION_NODE_NAME = "SANIQ_Version";
	private static final String CATEGORY_NODE_NAME = "Category";
	private static final String SANIQ_VERSION_EXPIRE_NODE_NAME = "SANIQ_Version_Expire";
	private static final String SUPPORT_ONLY_NODE_NAME = "SupportOnly";
	private static final String CAN_APPLY_NODE_NAME = "CanApply";
	private static final String SPECIAL_METHOD_CALL_NODE_NAME = "SpecialMethodCall";
	private static final String SPECIAL_METHOD_CALLS_NODE_NAME = "SpecialMethodCalls";
	private static final String METHOD_NODE_NAME = "Method";
	private static final String NAME_NODE_NAME = "Name";
	
	private static final String FIRMWARE_NODE_NAME = "Firmware";
	private static final String ILO_TYPE_NODE_NAME = "ILOType";
	
	private static final String NON_NSM_PACKAGES_NODE_NAME = "NonNSMPackages";
	private static final String NON_NSM_NODE_NAME = "NonNSM";
	private static final String GLOBAL_DB_VERSION_NODE_NAME = "Global_DB_Version";
	private static final String AFTER_UPGRADE_NODE_NAME = "AfterUpgrade";
	private static final String OBSOLETE_PACKAGES_NODE_NAME = "ObsoletePackages";

	// some of the special method call data's model names list
	// are just a single string (one name).  Sometimes there's
	// more than a single string that makes up the list.
	// there is a different node name that should specify
	// that collection of one or more names
	private static final String MODEL_NAME_NODE_NAME = "ModelName";

	//  Node name the DOM gives to text nodes.
	//
	//  Note:  We need to detect text nodes so that we don't process section
	//  elements several times.  Whenever a white space char is encountered, the DOM
	//  environment generates a text node that has a name = to this value.
	private static final String TEXT_NODE = "#text";

	/**
	 * A name starting with this prefix is passed to the parser unchanged.
	 */
	private static final String PREFIX_FILEPATH = "file:///";

	/*
	 The file name can be specified as a URL syntax.  This is typical actually
	 for the XERCES parser.
	 */
	private String fileName;

	/**
	 * Only null is rejected here; conversion to a URL is put off until parse().
	 */
	public ManifestParser(String fileName) {
		if ( fileName == null )
			throw new IllegalArgumentException ( "The file name cannot be null" );
		this.fileName = fileName;
	}

	public UpgradesManifest parse () throws Exception {
		// The XERCES parser expects that the filename is a URL
		// The details on Java url parsing is a pretty thick topic, but the
		// default is to check the "protocol:" (file:, http:, .. etc) then apply that parser.
		// So if you specify ONLY a name of a file, you'll get
		//       java.net.MalformedURLException: no protocol:
		// So a name with no protocol is made the file: URL of that file, a relative
		// name being taken from the working directory.
		//
		if (!fileName.startsWith(PREFIX_FILEPATH) && !fileName.matches("\\p{Alpha}[\\p{Alnum}+.-]+:.*")) {
			fileName = new File(fileName).toURI().toString();
		}

		DOMParser parser = new DOMParser ();
		// do not resolve external entities or fetch external DTDs
		parser.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
		parser.setFeature ( "http://xml.org/sax/features/external-parameter-entities", false );
		parser.setFeature ( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		// Resolves the URL by its protocol and builds the DOM; I/O and XML errors propagate out of
		// parse().
		parser.parse ( fileName );
		Document doc = parser.getDocument ();
		NodeList root = doc.getChildNodes ();

		// Guards an empty document before getDocumentElement is used.
		if ( root.getLength()==0) {
			throw new Exception ( "Unexpected format for file: " + fileName + " there is no root element " );
		}
		Node rootNode = doc.getDocumentElement ();
		if ( !ROOT_NODE_NAME.equals ( rootNode.getNodeName() ) ) {
			throw new Exception ( "Unexpected root node name = " + rootNode.getNodeName()
					+ " expected " + ROOT_NODE_NAME );
		}
		// One manifest instance is shared by both passes and filled in place by every handler.
		UpgradesManifest manifest = new UpgradesManifest ();

		NodeList children = rootNode.getChildNodes();
		processSections ( manifest, children, firstSections );
		// Because this second pass runs over the same children after the first one finishes, an
		// Upgrade section placed before the Patches section in the file still finds its
		// prerequisite patches.
		processSections ( manifest, children, secondSections );

		return manifest;
	}
	
	/**
	 * For each child, the first handler whose node name equals the child's name (exact and
	 * case-sensitive) processes it. Children that match no handler in the given array, including
	 * sections handled in the other pass, are skipped.
	 */
	private void processSections ( UpgradesManifest manifest, NodeList children, ManifestSection[] sections ) throws Exception {
		for ( int subSection=0; subSection < children.getLength(); subSection++) {
			Node section = children.item( subSection );
			String sectionName = section.getNodeName ();

			// Other non-element nodes, such as comments, are not skipped here but simply match no
			// handler.
			if ( TEXT_NODE.equals (sectionName ) )
				continue;   // skip text nodes

			for ( int sectionNum = 0; sectionNum < sections.length; sectionNum++) {
				if ( sectionName.equals( sections[sectionNum].sectionNodeName)) {
					sections[sectionNum].processSection(section,manifest);
					break;
				}
			}
		}
	}






	/**
	 *
	 * Base for the handlers of the manifest sections.  Each handler
	 * is matched by its section node name and then
	 * {@link #processSection(Node, UpgradesManifest)} is invoked.
	 *
	 */
	protected abstract static class ManifestSection {
		/**
		 * Compared by processSections against each root child's node name.
		 */
		private final String sectionNodeName;

		protected ManifestSection ( String sectionNodeName ) {
			this.sectionNodeName = sectionNodeName;
		}


		/**
		 * Receives the element whose name matched and records what it finds in the shared
		 * manifest.
		 */
		protected abstract void processSection (
				Node sectionNode, UpgradesManifest manifest )
						throws Exception;


	}

	/**
	 *
	 * &lt;FileVersion&gt;2&lt;/FileVersion&gt;
	 */
	private static ManifestSection fileVersionSection =
			new ManifestSection ( FILE_VERSION_NODE_NAME ) {

		@Override
		protected void processSection ( Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			// The value is taken from the element's first child, its text; a FileVersion element
			// whose first child is not text gives null and is rejected.
			String val = sectionNode.getFirstChild().getNodeValue();
			if ( val == null )
				throw new Exception ( "Expected the FileVersion node to have a value" );
			manifest.setFileVersion ( val );
		}

	};



	/*
   <Patches>
		   <Patch>
			   ...
		   </Patch>
		   <Patch>
			   ...
		   </Patch>
		   ...
	</Patches>

	 */
	private static ManifestSection patchesSection =
			new ManifestSection ( PATCHES_NODE_NAME ) {

		@Override
		protected void processSection (
				Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			// Only Patch children are handled; whitespace text and other elements are passed over.
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			for ( int i = 0; i < children.getLength(); i++) {
				Node patch = children.item (i);
				if ( PATCH_NODE_NAME.equals (patch.getNodeName() ) ) {
					patchSection.processSection ( patch, manifest );
				}
			}
		}

	};


	/**
	 * Not listed in either section array, so it runs only through patchesSection for Patch
	 * children of Patches.
	 */
	private static ManifestSection patchSection =
			new ManifestSection ( PATCH_NODE_NAME ) {

		@Override
		protected void processSection ( Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			// A new NsmPatch is built for each Patch element and added to the manifest only after
			// all of its children are read.
			NsmPatch patch = new NsmPatch ();
			// Per-patch buffer for Firmware, ILOType and ModelName values that appear before the
			// SpecialMethodCall element.
			OriginalSpecialMethodElements origSpecMethEls = new OriginalSpecialMethodElements();
			for ( int i=0; i < children.getLength(); i++) {
				Node el = children.item (i);
				processPatchElement ( el, patch, manifest,origSpecMethEls );
			}
			manifest.addNsmPatch ( patch );
		}


		// Applies one child element of a Patch to the patch being built. An element with no
		// children, or whose first child is an element rather than text (its node value is null),
		// is skipped without error.
		private void processPatchElement (
				Node el, NsmPatch patch,
				UpgradesManifest manifest,
				OriginalSpecialMethodElements origSpecMethEls ) {
			Node firstChild = el.getFirstChild ();
			if ( firstChild == null )
				return;
			String value = firstChild.getNodeValue ();
			if ( value == null )
				return;

			SpecialMethod specialMethod = null;

			// A string switch compares element names exactly; a differently cased name reaches the
			// default case.
			switch ( el.getNodeName () ) {

			case VERSION_NODE_NAME:
				// <Version>1.5.0.0-04</Version>
				patch.setVersion ( value );
				break;


			case DESCRIPTION_NODE_NAME:
				// <Description>Disk firmware update to correct unexpected timeouts/disk failures under I/O load</Description>
				patch.setDescription(value);
				break;
				
				
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "False" or
			// "yes" both give false.
			case EXACT_SANIQ_VERSION_NODE_NAME:
				// <Exact_SANIQ_Version>False</Exact_SANIQ_Version>
				patch.setExactSaniqVersion( Boolean.parseBoolean ( value ) );
				break;
				
				
			case SANIQ_VERSION_NODE_NAME:
				//  	<SANIQ_Version>08.00.00.00</SANIQ_Version>
				patch.setSaniqVesion(new Version(value));
				break;
				
				
			case SANIQ_VERSION_EXPIRE_NODE_NAME:
				// <SANIQ_Version_Expire>08.99.99.99</SANIQ_Version_Expire>
				patch.setSaniqExpirationVersion(new Version(value));
				break;
				
				
			// Enum valueOf needs the exact constant name, and an unknown name throws
			// IllegalArgumentException, which ends parse().
			case CATEGORY_NODE_NAME:
				patch.setCategory(NsmPatch.Category.valueOf(value));
				break;
			
				
			// The platform object comes from the manifest's getPlatformNamedOrCreate, so patches
			// and upgrades naming the same platform go through the same manifest lookup.
			case PLATFORM_NODE_NAME:
				// <Platform>SS200i</Platform>
				Platform platform = manifest.getPlatformNamedOrCreate(value);
				patch.addPlatform(platform);
				break;
				
			

			case MD5_NODE_NAME:
				//  <MD5>c6c67f28f1723c998de4444174473c2e/MD5>
				patch.getPayload().setMd5(value);
				break;
				
				
			case FILENAME_NODE_NAME:
				// <Filename>disk_fw56_1.0.12.0_NSMops.rpm</Filename>
				patch.getPayload().setFileName( value );
				break;
				
			// Integer.parseInt throws NumberFormatException for non-digits or values above
			// 2147483647, and that stops the whole parse.
			case FILESIZE_NODE_NAME:
				// <Filesize>467440</Filesize>
				patch.getPayload().setFileSize(Integer.parseInt ( value ) );
				break;

			case RELEASE_DATE_NODE_NAME:
				// <ReleaseDate>06/27/2014</ReleaseDate>
				patch.setReleaseDate( value );
				break;
			// Firmware may come before or after SpecialMethodCall. If the patch already reports a
			// special method, the value goes straight to it; otherwise it is buffered and applied
			// when SpecialMethodCall arrives. If no SpecialMethodCall follows, the buffered value
			// is dropped.
			case FIRMWARE_NODE_NAME:
				
				// <Firmware>1.0.12.0</Firmware>
				// <Firmware>2.0</Firmware>
				// <Firmware>3.01</Firmware>
				// <Firmware>V03.01.00-11</Firmware>
				specialMethod = patch.getSpecialMethod();
				if (specialMethod != null) {
					specialMethod.setFirmware(value);
				}
				else {
					origSpecMethEls.setFirmwareVersion(value);
				}
				break;

				
			case ILO_TYPE_NODE_NAME:
				specialMethod = patch.getSpecialMethod();

				// The cast expects this patch's special method to be a CheckForILOFirmware; for
				// any other kind it throws ClassCastException.
				if (specialMethod != null) {
					((CheckForILOFirmware) specialMethod).setILOType(value);
				}
				else {
					origSpecMethEls.setILOType(value);
				}
				break;					
				
				
			// Creates the method from its name and then copies any Firmware, ModelName or ILOType
			// values seen earlier in this Patch onto it. An unrecognised name yields null, so
			// nothing is set and the buffered values stay unused.
			case SPECIAL_METHOD_CALL_NODE_NAME:
				specialMethod = getSpecialMethod(value);
				if (specialMethod != null) {
					patch.setSpecialMethod(specialMethod);
					origSpecMethEls.setElsOnSpecialMethod(specialMethod);
				}
				break;
				
			// The list form: each Method child becomes its own special method added to the patch,
			// separate from the single SpecialMethodCall form.
			case SPECIAL_METHOD_CALLS_NODE_NAME:
				processSpecialMethodCalls(el, patch);
				break;
				
				
			// "False+AU" is not "true", so parseBoolean returns false here.
			case CAN_APPLY_NODE_NAME:
				// <CanApply>False+AU</CanApply>
				patch.setCanApply(Boolean.parseBoolean(value));
				break;
								
			case SUPPORT_ONLY_NODE_NAME:
				// <SupportOnly>False</SupportOnly>
				patch.setSupportOnly(Boolean.parseBoolean(value));
				break;
				
			// Each ModelName adds one name, so repeated elements build a list. Before a special
			// method exists, the names are collected in the buffer.
			case MODEL_NAME_NODE_NAME:
				specialMethod = patch.getSpecialMethod();
				
				if (specialMethod != null) {
					specialMethod.addModelName(value);
				}
				else {
					origSpecMethEls.addModelName(value);
				}
				break;
				
			default:
				// unrecognized elements are ignored
				break;
			}
		}


		// For each Method element, gathers Name, Firmware, every ModelName and ILOType, and then
		// creates the special method. Methods without a Name, or whose name is unrecognised, add
		// nothing to the patch.
		private void processSpecialMethodCalls (
				Node specialMethodCalls,
				NsmPatch patch ) {

			SpecialMethod spclMeth = null;
			NodeList methods = specialMethodCalls.getChildNodes();
			for (int mthd = 0; mthd < methods.getLength(); mthd++) {
				// Text nodes are skipped before the assertion, so the whitespace between Method
				// elements does not trip it.
				Node method = methods.item(mthd);
				// skip missing and text nodes
				if ( method == null
						|| method.getNodeName() == null
						|| method.getNodeName().trim().equalsIgnoreCase ( TEXT_NODE )
						) {
					// ignore it, just advance the index
					continue;
				}
				
				
				// Checked only when assertions are enabled; without them, any element here is read
				// as a Method.
				assert ( method.getNodeName().equals( METHOD_NODE_NAME ) );

				String methodName = null;
				String firmware = null;
				String ilo = null;
				// These values are reset for each Method, so details never carry over from one
				// Method to the next.
				List<String> modelNames = null;
				
				// and here we have an element that gives us the goods on the special method
				// Example:
				//				<Method>
				//					<Name>checkforfirmware</Name>
				//					<Firmware>6.13</Firmware>
				//					<ModelName>StorageWorks M5000i</ModelName>
				//				</Method>			
				NodeList methodDetails = method.getChildNodes();
				for(int mthdtls = 0; mthdtls < methodDetails.getLength(); mthdtls++) {
					Node methodDetail = methodDetails.item(mthdtls);
					switch (methodDetail .getNodeName()) {
					
						case NAME_NODE_NAME:
							// Reads the text child; a Name element with no child would throw
							// NullPointerException here.
							methodName = methodDetail.getFirstChild().getNodeValue();
							break;	
						
						case FIRMWARE_NODE_NAME:
							firmware = methodDetail.getFirstChild().getNodeValue();
							break;	
							
						case MODEL_NAME_NODE_NAME:
							// The list is created lazily, so it stays null when there is no
							// ModelName, and the model names on the special method are then left
							// untouched.
							if (modelNames == null) {
								modelNames = new ArrayList<String>();
							}
							modelNames.add(methodDetail.getFirstChild().getNodeValue());
							break;	
							
						case ILO_TYPE_NODE_NAME:
							ilo = methodDetail.getFirstChild().getNodeValue();
							break;						
							
						// Whitespace between the detail elements arrives as #text and is ignored.
						case TEXT_NODE:
							break;

						default:
							// With assertions disabled, an unknown detail element is silently
							// ignored.
							assert (false) : "Unrecognized special method child: " + methodDetail.getNodeName();
							break;							
					}
				}

				if ( methodName != null ) {
					spclMeth = getSpecialMethod ( methodName );

					if ( spclMeth != null ) {
						// even if this firmware value is null, we'll assign it anyway since
						// the intention is to situate the data respectively
						spclMeth.setFirmware( firmware );
						if ( modelNames != null )
							spclMeth.setModelNames( modelNames );
						
						// Sets the ILO type only when an ILOType element was given; the cast then
						// expects a CheckForILOFirmware.
						if ( ilo != null ) {
							((CheckForILOFirmware)spclMeth).setILOType( ilo );
						}
						
						patch.addSpecialMethod ( spclMeth );
					}
				}
			}
		}



		// Maps a method name to a new instance, ignoring surrounding blanks and letter case; for
		// example " CheckForBIOS " becomes "checkforbios" and gives a new CheckForBIOS. Each call
		// returns a fresh object.
		private SpecialMethod getSpecialMethod(String specialMethodName) {
			SpecialMethod spclMeth = null;
			switch (specialMethodName.trim().toLowerCase() ) {
			case "checkforfirmware":
				spclMeth = new CheckForFirmware();
				break;

			case "checkforbootcontrollerfirmware":
				spclMeth = new CheckForBootControllerFirmware ();
				break;
				
			case "checkforbios":
				spclMeth = new CheckForBIOS ();
				break;				
				
			case "checkfordiskfirmware":
				spclMeth = new CheckForDiskFirmware ();
				break;
				
			case "checkforemulexfirmware":
				spclMeth = new CheckForEmulexFirmware ();
				break;
				

			case "checkforemulexdriver":
				spclMeth = new CheckForEmulexDriver ();
				break;	
				
			case "checkforfibrechannelfirmware":
				spclMeth = new CheckForFibreChannelFirmware ();
				break;		
				
			case "checkforilofirmware":
				spclMeth = new CheckForILOFirmware ();
				break;					
				
			case "checkforfirmwaredowngrade":
				spclMeth = new CheckForFirmwareDowngrade ();
				break;				
				
			case "checkfordiskfirmwaredowngrade":
				spclMeth = new CheckForDiskFirmwareDowngrade ();
				break;					

			// An unknown name returns null when assertions are off, and callers then skip it.
			default:
				assert ( false ) : "Unrecognized special method : " + specialMethodName;
				break;
			}
			return spclMeth;
		}		

	};


	/**
	 * Holds special-method details that a Patch lists before its SpecialMethodCall element; one
	 * instance is used per Patch.
	 */
	private static class OriginalSpecialMethodElements {
		private String firmwareVersion = null;
		private List<String> modelList = null;
		private String iloType = null;
		
		private OriginalSpecialMethodElements () {}
		
		private void setFirmwareVersion ( String fv ) {
			firmwareVersion = fv;
		}
		
		/**
		 * Collects names in document order; the list is created on the first name.
		 */
		private void addModelName ( String mn ) {
			if ( modelList == null) {
				modelList = new ArrayList<String>();
			}
			modelList.add(mn);
		}
		
		private void setILOType ( String iLOType ) {
			iloType = iLOType;
		}
		
		/**
		 * Copies only the values that were actually seen onto the new special method, so fields
		 * without a value stay at their defaults. The ILO type cast expects a CheckForILOFirmware.
		 */
		private void setElsOnSpecialMethod ( SpecialMethod spclMeth ) {
			assert ( spclMeth != null );
			if ( firmwareVersion != null )
				spclMeth.setFirmware( firmwareVersion );
			if ( modelList != null )
				spclMeth.setModelNames(modelList);
			if ( iloType != null) { 
				((CheckForILOFirmware)spclMeth).setILOType(iloType);
			}
		}
	}
	
	

	/*
				<NonNSMPackages>
					<NonNSM>
						<Version>2.0.00.00-0025</Version>
						<Description>StoreAge Snapshot Manager software for VMware vCenter and VMware vCenter Site Recovery Manager - StormagicVSS 4.0.00.00-0016</Description>
						<MD5>94326990804b01bb852af8ca44afac4a</MD5>
						<Filename>AppData3.0.00enUS_windows_x86.exe</Filename>
						<Filesize>12756272</Filesize>
						<Global_DB_Version>0</Global_DB_Version>
						<AfterUpgrade>Y</AfterUpgrade>
					</NonNSM>
				</NonNSMPackages>
	 */
	private static ManifestSection clientComponentsSection =
			new ManifestSection ( NON_NSM_PACKAGES_NODE_NAME ) {

		@Override
		protected void processSection (
				Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			for ( int i = 0; i < children.getLength(); i++) {
				Node clientComponentNode = children.item (i);
				// Only NonNSM children are handled; each becomes one ClientComponent.
				if ( NON_NSM_NODE_NAME.equals ( clientComponentNode.getNodeName() ) ) {
					clientComponentSection.processSection ( clientComponentNode, manifest );
				}
			}
		}

	};


	private static ManifestSection clientComponentSection =
			new ManifestSection ( NON_NSM_NODE_NAME ) {

		@Override
		protected void processSection ( Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			// One ClientComponent is built per NonNSM element and added after all its children are
			// read.
			ClientComponent clientComponent = new ClientComponent ();
			for ( int i=0; i < children.getLength(); i++) {
				Node el = children.item (i);
				processClientComponentElement ( el, clientComponent, manifest );
			}
			manifest.addClientComponent ( clientComponent );
		}


		// Same skipping rule as for patches: an element with no text as its first child is
		// ignored.
		private void processClientComponentElement (
				Node el, ClientComponent clientComponent,
				UpgradesManifest manifest ) {
			Node firstChild = el.getFirstChild ();
			if ( firstChild == null )
				return;
			String value = firstChild.getNodeValue ();
			if ( value == null )
				return;

			switch ( el.getNodeName () ) {
			case VERSION_NODE_NAME:
				// <Version>1.5.0.0-04</Version>
				clientComponent.setVersion ( new Version ( value ) );
				break;


			// The type is derived from the description with case-sensitive substring tests in
			// fixed order. "VSS" or "Snapshot Manager" gives VSS, otherwise "CLI" gives CLIQ,
			// otherwise "DSM" gives DSM, and the type is not set for any other description. The
			// sample description in the comment above contains both VSS and Snapshot Manager, so
			// it becomes VSS.
			case DESCRIPTION_NODE_NAME:
				// <Description>Disk firmware update to correct unexpected timeouts/disk failures under I/O load</Description>
				clientComponent.setDescription(value);
				if ( value.contains ( "VSS" )
						|| value.contains ( "Snapshot Manager" )) {
					clientComponent.setClientComponentType(ClientComponent.ClientComponentType.VSS);
				}
				else if ( value.contains ( "CLI")) {
					// Checked before DSM, so a description containing both "CLI" and "DSM" is
					// classed as CLIQ.
					clientComponent.setClientComponentType(ClientComponent.ClientComponentType.CLIQ);
				}
				else if ( value.contains( "DSM" ) ) {
					clientComponent.setClientComponentType(ClientComponent.ClientComponentType.DSM);
				}
				break;

			case MD5_NODE_NAME:
				//  <MD5>c6c67f28f1723c998de4444174473c2e/MD5>
				clientComponent.getPayload().setMd5(value);
				break;


			case FILENAME_NODE_NAME:
				// <Filename>disk_fw56_1.0.12.0_NSMops.rpm</Filename>
				clientComponent.getPayload().setFileName( value );
				break;

			case FILESIZE_NODE_NAME:
				// <Filesize>467440</Filesize>
				clientComponent.getPayload().setFileSize(Integer.parseInt ( value ) );
				break;

			case GLOBAL_DB_VERSION_NODE_NAME:
				// <Global_DB_Version>0</Global_DB_Version>
				clientComponent.setDbVersion( new Version(value) );
				break;				




			// "Y" or "y" and "true" in any case give true; "N", "false" or anything else gives
			// false.
			case AFTER_UPGRADE_NODE_NAME:
				// <AfterUpgrade>Y</AfterUpgrade>
				clientComponent.setAfterUpgrade("Y".equalsIgnoreCase(value) || Boolean.parseBoolean(value));
				break;

			default:
				// unrecognized elements are ignored
				break;
			}

		}

	};







	/*

	  <Upgrade>
		   <Version>09.01.00.26</Version>
		   <Description>SAN/iQ 9.1.00.26 build</Description>
		   <PreRequisitePatch>MNR56N_III-09</PreRequisitePatch>
		   <PreRequisitePatch>MNRHF_II-01.01(D6)</PreRequisitePatch>
	   <Stages>3</Stages>
		   <Platform>SB2000</Platform>
		   <OS/>
		   <Filename/>
		   <MD5>15baf080a5d5a2161279348cb30bde75</MD5>
		   <MinUpgradeFrom>08.00.00.00</MinUpgradeFrom>
		   <MaxUpgradeFrom>08.04.99.99</MaxUpgradeFrom>
		   <Filesize>1764803150</Filesize>
		   <ReleaseDate>6/27/2014</ReleaseDate>
	   </Upgrade>
	 */
	private static ManifestSection upgradesSection =
			new ManifestSection ( UPGRADES_NODE_NAME ) {
		@Override
		protected void processSection (
				Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			for ( int i = 0; i < children.getLength(); i++) {
				Node upgrade = children.item (i);
				if ( UPGRADE_NODE_NAME.equals ( upgrade.getNodeName() ) ) {
					upgradeSection.processSection ( upgrade, manifest );
				}
			}
		}

	};


	/**
	 * Reached only through upgradesSection. Each Upgrade element becomes one SaniqUpgrade, which
	 * is added after all its children are read.
	 */
	private static ManifestSection upgradeSection =
			new ManifestSection ( UPGRADE_NODE_NAME ) {

		@Override
		protected void processSection ( Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			SaniqUpgrade upgrade = new SaniqUpgrade ();
			for ( int i=0; i < children.getLength(); i++) {
				Node el = children.item (i);
				processUpgradeElement ( el, upgrade, manifest );
			}
			manifest.addSaniqUpgrade ( upgrade );
		}


		// Applies one child of an Upgrade to the upgrade being built, with the same skipping rule
		// for elements without a text first child.
		private void processUpgradeElement (
				Node el, SaniqUpgrade upgrade,
				UpgradesManifest manifest ) {
			Node firstChild = el.getFirstChild ();
			if ( firstChild == null )
				return;
			String value = firstChild.getNodeValue ();
			if ( value == null )
				return;

			switch ( el.getNodeName () ) {
			case VERSION_NODE_NAME:
				// <Version>1.5.0.0-04</Version>
				upgrade.setVersion ( new Version ( value ) );
				break;


			case DESCRIPTION_NODE_NAME:
				// <Description>Disk firmware update to correct unexpected timeouts/disk failures under I/O load</Description>
				upgrade.setDescription ( value );
				break;


			case PREREQUISITE_PATCH_NODE_NAME:
				// <PreRequisitePatch>MNRHF_II-00.97</PreRequisitePatch>
				// Here we're storing a list of prerequisite patches
				NsmPatch preReqPatch = manifest.getPatchNamed(value);
				upgrade.addPrerequisitePatch ( preReqPatch );
				break;

			case STAGES_NODE_NAME:
				//  <Stages>1</Stages>
				upgrade.setNumStages( Integer.parseInt ( value ));
				break;

			case PLATFORM_NODE_NAME:
				// <Platform>SS200i</Platform>
				Platform platform = manifest.getPlatformNamedOrCreate ( value );
				upgrade.addPlatform( platform );
				break;

			case OS_NODE_NAME:
				// <OS>Red Hat Enterprise Linux ES release 4 (Nahant Update 3)</OS>
				upgrade.setOS ( value );
				break;

			case MD5_NODE_NAME:
				//  <MD5>c6c67f28f1723c998de4444174473c2e/MD5>
				upgrade.getPayload().setMd5 ( value );
				break;

			case FILENAME_NODE_NAME:
				// <Filename>disk_fw56_1.0.12.0_NSMops.rpm</Filename>
				upgrade.getPayload().setFileName( value );
				break;

			case MIN_UPGRADE_FROM_NODE_NAME:
				//  <MinUpgradeFrom>08.00.00.00</MinUpgradeFrom>
				upgrade.setMinimumVersion ( new Version ( value ) );
				break;

			case MAX_UPGRADE_FROM_NODE_NAME:
				// <MaxUpgradeFrom>08.04.99.99</MaxUpgradeFrom>
				upgrade.setMaximumVersion ( new Version ( value ) );
				break;

			// The sample size 1764803150 fits in an int, but sizes above 2147483647 bytes throw
			// NumberFormatException.
			case FILESIZE_NODE_NAME:
				// <Filesize>467440</Filesize>
				upgrade.getPayload().setFileSize( Integer.parseInt ( value ) );
				break;

			case RELEASE_DATE_NODE_NAME:
				// <ReleaseDate>06/27/2014</ReleaseDate>
				upgrade.setReleaseDate( value );
				break;

			default:
				// unrecognized elements are ignored
				break;
			}
		}

	};

	private static ManifestSection downloadUrlsSection =
			new ManifestSection ( DOWNLOAD_URLS_NODE_NAME ) {

		@Override
		protected void processSection (
				Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			String value = null;
			// Each URL child with text is added in document order; empty URL elements are passed
			// over.
			for ( int i = 0; i < children.getLength(); i++) {
				Node url = children.item (i);
				if ( URL_NODE_NAME.equals ( url.getNodeName() ))  {
					Node firstChild =  url.getFirstChild ();
					if ( firstChild != null ) {
						value = firstChild.getNodeValue();
						if ( value != null ) {
							manifest.addDownloadUrl ( value );
						}
					}
				}
			}
		}

	};

	private static ManifestSection obsoletePackagesSection =
			new ManifestSection ( OBSOLETE_PACKAGES_NODE_NAME ) {

		@Override
		protected void processSection (
				Node sectionNode,
				UpgradesManifest manifest )
						throws Exception {
			NodeList children = sectionNode.getChildNodes();
			assert ( children != null );
			assert ( children.getLength() > 0 );
			for ( int i = 0; i < children.getLength(); i++) {
				Node obsPackage = children.item (i);
				// Each Filename child with text is recorded as an obsolete package; other children
				// are ignored.
				if ( FILENAME_NODE_NAME.equals (obsPackage.getNodeName() ) ) {
					Node firstChild = obsPackage.getFirstChild ();
					if ( firstChild == null )
						continue;
					String value = firstChild.getNodeValue ();
					if ( value != null ) {
						manifest.addObsoletePackage ( value );
					}
				}
			}
		}

	};


	/**
	 * Static fields are set up in the order they appear, so these arrays must stay below the
	 * handler fields they list, or they would hold nulls. The order within an array does not
	 * matter, because names are matched per child.
	 */
	private static ManifestSection[] firstSections = {
		fileVersionSection,
		downloadUrlsSection,
		patchesSection,
		clientComponentsSection,
		obsoletePackagesSection
	};

	// These sections are processed after the first sections,
	// since upgrades look up the patches parsed before them.
	private static ManifestSection[] secondSections = {
		upgradesSection
	};

	/**
	 * Parses the file named by the first argument and discards the result; it prints "Complete" on
	 * success and a stack trace on failure.
	 */
	public static void main ( String ... args ) {
		try {
			if ( args.length == 0 )
				throw new Exception ( "usage requires a file name argument");
			ManifestParser mp = new ManifestParser ( args[0] );
			mp.parse ();
			System.out.println ( "Complete" );

		}
		catch ( Exception x ) {
			x.printStackTrace ();
		}
		// The exit status is 0 whether or not parsing succeeded.
		System.exit( 0 );
	}
}
