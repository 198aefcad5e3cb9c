/*
 * Command-line and library helpers that manage services, roles and policies in an
 * access-management directory through its SDK. Each method that opens a ServiceManager,
 * AMStoreConnection or PolicyManager first calls init, which keeps one admin SSO token in static
 * fields and replaces it only when it is missing or no longer valid. processRequestFile drives a
 * second path: it parses an XML request file and walks it top-down through doOrgRequest, the role
 * and policy request handlers, and the rule and subject builders, which end in addRole,
 * createRule, createSubject and addPolicy. main runs parseCommand, which fills static flags,
 * before doCommand reads them. Most failures are printed to standard output and reported as false
 * or null rather than thrown.
 */
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMSearchControl;
import com.meltatra.am.sdk.AMSearchResults;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.policy.ConditionTypeManager;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.identity.sm.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Service {
    
    /**
     * Service names checked and assigned together by assignServicesToUsers.
     */
    public static final String IM_SERVICE = "SunIM";
    public static final String PRESENCE_SERVICE = "SunPresence";
    
    /**
     * Set by parseCommand when "-assign_services" is given; doCommand reads it to decide whether
     * to assign services.
     */
    static boolean do_assign_services = false;
    /**
     * Set by parseCommand from the argument after "-b"; stays null when that flag is absent.
     */
    static String baseDn = null;
    /**
     * Shared token cached across all calls; init fills it and replaces it once the token manager
     * no longer accepts it.
     */
    static SSOToken _ssoToken = null;
    static SSOTokenManager _ssoTokenManager = null;
    
    /**
     * Gets the admin token only when none is cached or the cached one is invalid, so repeated
     * calls reuse one session. If this fails, the old or null token stays in place and the
     * caller's own SDK call is the one that then fails.
     */
    static void init() {
        try {
            if (_ssoTokenManager == null) {
                _ssoTokenManager = SSOTokenManager.getInstance();
            }
            if ((_ssoToken == null) || (!_ssoTokenManager.isValidToken(_ssoToken))) {
                _ssoToken = Auth.getAdminSSOToken();
            }
        } catch (Exception e) {
            System.out.println("init exception - " + e.getMessage());
        }
    }
    
    /**
     * Same refresh rule as init(), but authenticates with the given user, password and
     * organization. Any failure is swallowed without output, leaving the cached token unchanged.
     */
    static void init(String userName, String password, String orgName) {
        try {
            if (_ssoTokenManager == null) {
                _ssoTokenManager = SSOTokenManager.getInstance();
            }
            if ((_ssoToken == null) || (!_ssoTokenManager.isValidToken(_ssoToken))) {
                _ssoToken = Auth.getSSOToken(userName, password, orgName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the service is among the registered service names. Any exception also
     * yields false, so a lookup failure cannot be told apart from an absent service.
     */
    public static boolean exist(String service) {
        
        init();
        
        try {
            ServiceManager sm = new ServiceManager(_ssoToken);
            Set sns = sm.getServiceNames();
            return sns.contains(service);
            
        } catch (Exception e) {
            System.out.println("exist exception - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Returns only one version, whichever the set's iterator yields first; the loop breaks at
     * once. With no versions the loop never runs and null is returned, as it is on any exception.
     */
    public static String getVersion(String service) {
        
        init();
        
        try {
            ServiceManager sm = new ServiceManager(_ssoToken);
            Set svns = sm.getServiceVersions(service);
            String version = null;
            for (Iterator i = svns.iterator(); i.hasNext(); ) {
                version = (String) i.next();
                break;
            }
            return version;
            
        } catch (Exception e) {
            System.out.println("getVersion exception - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Reads the schema file directly and does not call init, so it needs no token. Only direct
     * children of the root element are examined.
     */
    public static String getSchemaVersion(String filename, String service) {
        try {
            String tagname = "ServicesConfiguration";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(new AmXMLHandler());
            Document doc = db.parse(new File(filename));
            Element docElem = doc.getDocumentElement();
            NodeList nList = docElem.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)) {
                    // ignore node
                } else if ("Service".equalsIgnoreCase(node.getNodeName())) {
                    // Both the element name "Service" and the service name match
                    // case-insensitively, and the first matching element wins.
                    if (service.equalsIgnoreCase(((Element)node).getAttribute("name"))) {
                        // found schema of interest
                        return ((Element)node).getAttribute("version");
                    }
                }
            }
            return null;

        } catch (Exception e) {
            System.out.println("getSchemaVersion exception: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Removes every registered version of the service one by one. If a removal throws, the loop
     * stops and false is returned, but versions removed before that stay removed.
     */
    public static boolean remove(String service) {
        init();
        try {
            ServiceManager sm = new ServiceManager(_ssoToken);
            Set versions = sm.getServiceVersions(service);
            for (Iterator i = versions.iterator(); i.hasNext(); ) {
                String version = (String) i.next();
                sm.removeService(service, version);
            }
            return true;
            
        } catch (Exception e) {
            System.out.println("remove exception - " + e.getMessage());
            return false;
        }
    }

    /**
     * The existence check gives a specific message for a missing file; any other failure, such as
     * a parse or registration error, is caught below and yields false.
     */
    public static boolean add(String schemafilename) {
        init();
        try {
            ServiceManager sm = new ServiceManager(_ssoToken);
            File schemafile = new File(schemafilename);
            if (!schemafile.exists()) {
                // error and return
                System.out.println("[Service] add: schema file not exist - " + schemafilename);
                return false;
            }
            sm.registerServices(new FileInputStream(schemafile));
            return true;
            
        } catch (Exception e) {
            System.out.println("add exception - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Registers the service with the organization only when dn names a valid entry; otherwise it
     * does nothing and prints nothing.
     */
    public static void register(String dn, String service) {
        init();
        try {
            AMStoreConnection sc = new AMStoreConnection(_ssoToken);
            if (sc.isValidEntry(dn)) {
                AMOrganization org = sc.getOrganization(dn);
                org.registerService(service, true, true);
            }
        } catch (Exception e) {
            System.out.println("register exception - " + e.getMessage());
        }
    }

    /**
     * Only direct members of the returned user set are processed, and each gets both services in
     * one call.
     */
    public static void assignServicesToUsers(String dn) {
        init();
        try {
            // search all the users in the org and its sub orgs
            // then assign a set of services to each user
            AMStoreConnection sc = new AMStoreConnection(_ssoToken);
            if (!sc.isValidEntry(dn)) {
                // error and return
                System.out.println("Cannot do assign services: base DN is not a valid entry");
                return;
            }
            AMOrganization org = sc.getOrganization(dn);
            AMSearchControl ctrl = new AMSearchControl();
            ctrl.setMaxResults(0);
            ctrl.setSearchScope(2);
            AMSearchResults res = org.searchUsers("*", ctrl);
            Set userdns = res.getSearchResults();
            Set services = new HashSet();
            services.add(IM_SERVICE);
            services.add(PRESENCE_SERVICE);
            for (Iterator i = userdns.iterator(); i.hasNext(); ) {
                String userdn = (String) i.next();
                AMUser user = sc.getUser(userdn);
                Set svc = user.getAssignedServices();
                // A user who already has either service is skipped entirely, so a user holding
                // only one of them never receives the other.
                if (!svc.contains(IM_SERVICE) && !svc.contains(PRESENCE_SERVICE)) {
                    user.assignServices(services);
                }
            }
        } catch (Exception e) {
            System.out.println("assignServicesToUsers exception - " + e.getMessage());
        }
    }

    /**
     * Builds a one-role map, rolename to attrname to a one-element set, before connecting. For
     * example addRole(dn, "r", "a", "v") creates {"r": {"a": {"v"}}}.
     */
    public static boolean addRole(String dn, String rolename, String attrname, String attrvalue) {
        init();
        Set svs = new HashSet();
        svs.add(attrvalue);
        Map map = new HashMap();
        map.put(attrname, svs);
        Map rolemap = new HashMap();
        rolemap.put(rolename, map);
        try {
            AMStoreConnection sc = new AMStoreConnection(_ssoToken);
            // When dn is not a valid entry no role is created, yet the method still returns true
            // because no exception occurred.
            if (sc.isValidEntry(dn)) {
                AMOrganization org = sc.getOrganization(dn);
                org.createRoles(rolemap);
            }
            return true;
        } catch (Exception e) {
            System.out.println("addRole exception - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Wraps the Rule constructor so doCreateRule gets null instead of an exception; the null
     * result is passed on by the caller.
     */
    public static Rule createRule(String rulename, String servicename, String resourcename, Map actionVals) {
        try {
            return new Rule(rulename, servicename, resourcename, actionVals);
        } catch (Exception e) {
            System.out.println("createRule exception - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Like the other SDK methods, this calls init first, so it does not rely on a token already
     * cached by an earlier call.
     */
    public static Subject createSubject(String orgDN, String type, String value) {
        init();
        try {
            // The manager is scoped to orgDN, so the subject type is looked up among that
            // organization's subject types.
            PolicyManager pm = new PolicyManager(_ssoToken, orgDN);
            SubjectTypeManager stm = pm.getSubjectTypeManager();
            Subject subj = stm.getSubject(type);
            Set svs = new HashSet();
            svs.add(value);
            // The subject receives exactly one value, wrapped in a one-element set.
            subj.setValues(svs);
            return subj;
        } catch (Exception e) {
            System.out.println("createSubject exception - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * referralPolicy is accepted but not used in the body. The subject is added under subjType,
     * which doCreatePolicy takes from the Subject element's name attribute.
     */
    public static boolean addPolicy(String dn, String policyname, String referralPolicy, String description,
                    Set rules, String subjType, Subject subject) {
        init();
        try {
            PolicyManager pm = new PolicyManager(_ssoToken, dn);
            ConditionTypeManager ctm = pm.getConditionTypeManager();
            Policy policy = new Policy(policyname, description);
            // Every rule in the set is added before the subject, and the policy is stored only
            // after both steps succeed.
            for (Iterator i = rules.iterator(); i.hasNext(); ) {
                Rule rule = (Rule) i.next();
                policy.addRule(rule);
            }
            policy.addSubject(subjType, subject);
            
            pm.addPolicy(policy);
            return true;
            
        } catch (Exception e) {
            System.out.println("addPolicy exception - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Parses an XML request file and hands each direct root child named OrganizationRequests (any
     * case) to doOrgRequest. Returns true once parsing and the walk finish, even if individual
     * requests fail, because the handlers below catch and print their own errors.
     */
    public static boolean processRequestFile(String filename) {
        try {
            String tagname = "OrganizationRequests";
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(filename));
            Element docElem = doc.getDocumentElement();
            NodeList nList = docElem.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)) {
                    // ignore node
                } else if (tagname.equalsIgnoreCase(node.getNodeName())) {
                    doOrgRequest(node);
                }
            }
            return true;

        } catch (Exception e) {
            System.out.println("processRequestFile exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Reads the organization DN and stops at the first CreateRole or CreatePolicy child by pushing
     * i past the end. It passes the whole OrganizationRequests node on, and the handler then
     * rescans all children for its own tag. For example, if CreateRole comes first, every
     * CreateRole child is processed and no CreatePolicy child is.
     */
    private static void doOrgRequest(Node node) {
        String dn = ((Element)node).getAttribute("DN");
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node nd = nodeList.item(i);
            if (nd.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodename = nd.getNodeName();
            if ("CreateRole".equalsIgnoreCase(nodename)) {
                i = nodeList.getLength();
                doCreateRoleRequest(dn, node);
            } else if ("CreatePolicy".equalsIgnoreCase(nodename)) {
                i = nodeList.getLength();
                doCreatePolicyRequest(node);
            }
        }
    }
    
    /**
     * For each CreateRole child, the role name comes from its createDN attribute and addRole runs
     * once per role, with the last attribute name and value found in its AttributeValuePair
     * children.
     */
    private static void doCreateRoleRequest(String dn, Node node) {
        
        try {
            NodeList nodelst = node.getChildNodes();
            for (int i = 0; i < nodelst.getLength(); i++) {
                Node n = nodelst.item(i);
                
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if ("CreateRole".equalsIgnoreCase(n.getNodeName())) {
                    String rolename = ((Element)n).getAttribute("createDN");
                    String attrname = null;
                    String attrvalue = null;
                    NodeList nl = n.getChildNodes();
                    // Any child node, including whitespace text, makes the length positive, so
                    // only a fully empty CreateRole element skips role creation.
                    if (nl.getLength() > 0) {
                        for (int j = 0; j < nl.getLength(); j++) {
                            Node nd = nl.item(j);
                            if ((nd.getNodeType() != Node.ELEMENT_NODE) ||
                                    (!nd.getNodeName().equals("AttributeValuePair"))) {
                                continue;
                            }
                            NodeList nl2 = nd.getChildNodes();
                            Node n2 = null;
                            // Setting x to the length ends the scan as soon as an Attribute
                            // element is found, leaving n2 pointing at it.
                            for (int x = 0; x < nl2.getLength(); x++) {
                                n2 = nl2.item(x);
                                if ((n2.getNodeType() != Node.ELEMENT_NODE) ||
                                        (!n2.getNodeName().equalsIgnoreCase("Attribute"))) {
                                    // ignore
                                } else {
                                    x = nl2.getLength();
                                }
                            }
                            attrname = ((Element)n2).getAttribute("name");
                            // This loop does not stop at the first Value, so the last Value
                            // element's text wins. Across several AttributeValuePair elements, the
                            // last pair overwrites the earlier name and value.
                            for (int x = 0; x < nl2.getLength(); x++) {
                                Node nx = nl2.item(x);
                                if ((nx.getNodeType() != Node.ELEMENT_NODE) ||
                                        (!nx.getNodeName().equalsIgnoreCase("Value"))) {
                                    // ignore
                                } else {
                                    // A Value with no child leaves attrvalue unchanged, so it may
                                    // still hold null or an earlier pair's text.
                                    Text tx = (Text) nx.getFirstChild();
                                    if (tx != null) {
                                        attrvalue = tx.getNodeValue();
                                    }
                                }
                            }
                        }
                        if (addRole(dn, rolename, attrname, attrvalue)) {
                            System.out.println("Role created - " + rolename);
                        } else {
                            System.out.println("Failed to create role - " + rolename);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("exception : " + e.getMessage());
        }
    }
    
    /**
     * For each CreatePolicy child, every direct Policy element is created against the DN in that
     * CreatePolicy's createDN attribute, not against the organization's DN attribute.
     */
    private static void doCreatePolicyRequest(Node node) {
        try {
            NodeList nodelst = node.getChildNodes();
            for (int i = 0; i < nodelst.getLength(); i++) {
                Node n = nodelst.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if ("CreatePolicy".equalsIgnoreCase(n.getNodeName())) {
                    String dn = ((Element)n).getAttribute("createDN");
                    NodeList nl = n.getChildNodes();
                    for (int x = 0; x < nl.getLength(); x++) {
                        Node nx = nl.item(x);
                        if ((nx.getNodeType() != Node.ELEMENT_NODE) ||
                                (!"Policy".equalsIgnoreCase(nx.getNodeName()))) {
                            // ignore node
                        } else {
                            doCreatePolicy(dn, nx);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("doCreatePolicyRequest Exception: " + e.getMessage());
        }
    }
    
    /**
     * Collects rules and then one subject and calls addPolicy once; its outcome is only printed.
     */
    private static void doCreatePolicy(String dn, Node node) {
        try {
            String policyname = ((Element)node).getAttribute("name");
            String referralPolicy = ((Element)node).getAttribute("referralPolicy");
            String description = ((Element)node).getAttribute("description");
            String subjType = null;
            Set rules = new HashSet();
            Subject ss = null;
            
            NodeList nl = node.getChildNodes();
            for (int x = 0; x < nl.getLength(); x++) {
                Node nx = nl.item(x);
                if ((nx.getNodeType() == Node.ELEMENT_NODE) &&
                        ("Rule".equalsIgnoreCase(nx.getNodeName()))) {
                    // Rules are kept in a HashSet, so their order in the file does not carry over.
                    rules.add(doCreateRule(nx));
                } else if ((nx.getNodeType() == Node.ELEMENT_NODE) &&
                        ("Subjects".equalsIgnoreCase(nx.getNodeName()))) {
                    // The first Subject's name becomes the type key passed to addPolicy, while
                    // doCreateSubject builds the subject object itself from the same Subjects
                    // element.
                    subjType = getSubjectName(nx);
                    ss = doCreateSubject(dn, nx);
                    // Scanning stops after the first Subjects element, so Rule elements placed
                    // after it are not collected.
                    x = nl.getLength();
                }
            }
            if (addPolicy(dn, policyname, referralPolicy, description, rules, subjType, ss)) {
                System.out.println("Policy added - " + policyname);
            } else {
                System.out.println("Failed to add policy - " + policyname);
            }

        } catch (Exception e) {
            System.out.println("doCreatePolicy exception - " + e.getMessage());
        }
    }
    
    /**
     * Builds an action map from the AttributeValuePair children, each entry mapping an attribute
     * name to a one-element value set. ServiceName and ResourceName supply their name attributes;
     * a later element of the same kind overwrites an earlier one.
     */
    private static Rule doCreateRule(Node node) {
        try {
            String rulename = ((Element)node).getAttribute("name");
            String servicename = null;
            String resourcename = null;
            Map actionVals = new HashMap();
            
            NodeList nl = node.getChildNodes();
            for (int x = 0; x < nl.getLength(); x++) {
                Node nx = nl.item(x);
                if (nx.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nname = nx.getNodeName();
                if ("ServiceName".equalsIgnoreCase(nname)) {
                    servicename = ((Element)nx).getAttribute("name");
                } else if ("ResourceName".equalsIgnoreCase(nname)) {
                    resourcename = ((Element)nx).getAttribute("name");
                } else if ("AttributeValuePair".equalsIgnoreCase(nname)) {
                    NodeList lx = nx.getChildNodes();
                    String attrname = null;
                    String value = null;
                    Set vals = new HashSet();
                    // The scan stops at the first Value, so the name is the last Attribute seen
                    // before it. For example, Attribute name="a" then Value "v" gives the entry
                    // "a" to {"v"}.
                    for (int y = 0; y < lx.getLength(); y++) {
                        Node ny = lx.item(y);
                        if ((ny.getNodeType() == Node.ELEMENT_NODE) &&
                                (ny.getNodeName().equalsIgnoreCase("Attribute"))) {
                            attrname = ((Element)ny).getAttribute("name");
                        } else if ((ny.getNodeType() == Node.ELEMENT_NODE) &&
                                (ny.getNodeName().equalsIgnoreCase("Value"))) {
                            // A Value element with no child makes this cast throw, which sends the
                            // whole rule to the catch below and returns null.
                            value = ((Text)ny.getFirstChild()).getNodeValue();
                            y = lx.getLength();
                        }
                    }
                    vals.add(value);
                    // Each pair gets its own new set, so a repeated attribute name replaces the
                    // earlier entry instead of merging values.
                    actionVals.put(attrname, vals);
                }
            }
            return createRule(rulename, servicename, resourcename, actionVals);

        } catch (Exception e) {
            System.out.println("doCreateRule exception: " + e.getMessage());
            return null;
        }
    }
    /**
     * Returns the name attribute of the first Subject child, or null when there is none.
     */
    private static String getSubjectName(Node node) {
        NodeList nl = node.getChildNodes();
        for (int x = 0; x < nl.getLength(); x++) {
            Node nx = nl.item(x);
            if ((nx.getNodeType() == Node.ELEMENT_NODE) &&
                    ("Subject".equalsIgnoreCase(nx.getNodeName()))) {
                return ((Element)nx).getAttribute("name");
            }
        }
        return null;
    }
    /**
     * Reads the type attribute and a value from the Subject children and passes them, with dn, to
     * createSubject. When there are several Subject elements, each overwrites the type, so the
     * last one wins.
     */
    private static Subject doCreateSubject(String dn, Node node) {
        try {
            String subjectname = null;
            String subjtype = null;
            String value = null;
            NodeList nl = node.getChildNodes();
            for (int x = 0; x < nl.getLength(); x++) {
                Node nx = nl.item(x);
                if ((nx.getNodeType() == Node.ELEMENT_NODE) &&
                        ("Subject".equalsIgnoreCase(nx.getNodeName()))) {
                    subjectname = ((Element)nx).getAttribute("name");
                    subjtype = ((Element)nx).getAttribute("type");
                    NodeList lx = nx.getChildNodes();
                    for (int y = 0; y < lx.getLength(); y++) {
                        Node ny = lx.item(y);
                        if ((ny.getNodeType() == Node.ELEMENT_NODE) &&
                                ("AttributeValuePair".equalsIgnoreCase(ny.getNodeName()))) {
                            NodeList lz = ny.getChildNodes();
                            // Within a pair, only the first Value is taken. A later
                            // AttributeValuePair still overwrites value, so the last pair's first
                            // Value is used.
                            for (int z = 0; z < lz.getLength(); z++) {
                                Node nz = lz.item(z);
                                if ((nz.getNodeType() == Node.ELEMENT_NODE) &&
                                        (nz.getNodeName().equalsIgnoreCase("Value"))) {
                                    value = ((Text)nz.getFirstChild()).getNodeValue();
                                    z = lz.getLength();
                                }
                            }
                        }
                    }
                }
            }
            return createSubject(dn, subjtype, value);

        } catch (Exception e) {
            System.out.println("doCreateSubject exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Exit status is 0 when parsing and the command complete, and 1 only if an exception escapes
     * both.
     */
    public static void main(String argv[]) {
        try {
            parseCommand(argv, 0);
            doCommand();
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * Scans from index onward. Flags match case-insensitively, and a repeated "-b" keeps the last
     * value. A "-b" with no following argument throws an index exception, which prints the usage
     * line and exits with status 1.
     */
    public static void parseCommand(String argv[], int index) {
        try {
            for (int i = index; i < argv.length; i++) {
                if (argv[i].equalsIgnoreCase("-assign_services")) {
                    do_assign_services = true;
                } else if (argv[i].equalsIgnoreCase("-b")) {
                    baseDn = argv[++i];
                }
            }
        } catch (Exception e) {
            System.out.println("Usage: Service -assign_services -b baseDn");
            System.exit(1);
        }
    }

    /**
     * Assigning services is the only action; with no flag set the program does nothing and exits
     * normally.
     */
    private static void doCommand() {
        if (do_assign_services) {
            Service.assignServicesToUsers(baseDn);
        }
    }
}
