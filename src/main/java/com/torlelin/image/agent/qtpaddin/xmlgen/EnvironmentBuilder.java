/*
 * Builds the add-in's type information and writes it with JAXB. Each ITestable class found on the
 * classpath becomes a ClassInfo whose properties come from its PropertyMeta entries and whose
 * operations come from its exposed methods that are not hidden. Each web class in the JSON from
 * MAutoLib.getWebEnvironment is then added as well. MWebProxy is never emitted as a class of its
 * own; instead its exposed methods are appended to every web class. Three lookup methods supply
 * each class's description, default operation and icon index by exact class match, and operation
 * and argument names are capitalized by toUpperCase.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.ArgMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.FunctionMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MApplication;
import com.torlelin.image.agent.qtpaddin.MBrowser;
import com.torlelin.image.agent.qtpaddin.MButton;
import com.torlelin.image.agent.qtpaddin.MContainer;
import com.torlelin.image.agent.qtpaddin.MDevice;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.MLabel;
import com.torlelin.image.agent.qtpaddin.MList;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MPicker;
import com.torlelin.image.agent.qtpaddin.MSlider;
import com.torlelin.image.agent.qtpaddin.MSwitch;
import com.torlelin.image.agent.qtpaddin.MTextField;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.qtpaddin.STNativeControl;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Command-line tool that writes the add-in's type information as formatted XML: one class per
 * ITestable found under com.torlelin.image.agent.qtpaddin, then one per web class described by
 * MAutoLib's JSON.
 */
public class EnvironmentBuilder {

	static String iconPath;

	public static void main(String[] args) {
		// Exactly one argument is accepted: the path of the output file.
		if (args.length != 1) {
			throw new IllegalArgumentException("Wrong number of arguments.\n" + Arrays.toString(args) + "One argument (environment output file path) must be specified.\n");
		}
		String environmentFilePath = args[0];

		TypeInformation typeInformation = new TypeInformation();
		typeInformation.packageName = "SeeTestTestingAgent3";
		typeInformation.addinName = "Mobile (By Experitest)";
		// Classes are appended in discovery order, scanned classes first and web classes after
		// them.
		typeInformation.classInfo = new LinkedList<ClassInfo>();

		JAXBContext context;
		try {
			context = JAXBContext.newInstance(TypeInformation.class);

			ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(
					true);
			// Any scanned class assignable to ITestable matches this include filter, in addition
			// to the provider's default component filters.
			provider.addIncludeFilter(new AssignableTypeFilter(ITestable.class));

			for (BeanDefinition beanDef : provider.findCandidateComponents("com.torlelin.image.agent.qtpaddin")) {
				Class<?> cls = Class.forName(beanDef.getBeanClassName());
				// MWebProxy is skipped here because buildClassInfo(Map) merges its methods into
				// each web class.
				if (cls.equals(MWebProxy.class)) {
					continue;

				}
				Class<? extends AbstractTestableObject> ipClass = (Class<? extends AbstractTestableObject>) cls;
				ClassInfo classInfo = buildClassInfo(ipClass);

				for (PropertyMeta meta : AbstractTestableObject.getPropsMeta(ipClass).values()) {
					addProperty(classInfo, meta.name, meta.forDescription, meta.type, "");
				}

				// A method whose FunctionMeta has hide set is skipped by the labeled continue; a
				// method without FunctionMeta is emitted with an empty description and a Void
				// return type.
				methods: for (Method method : AbstractTestableObject.getExposedMethods((Class<? extends AbstractTestableObject>) ipClass)) {
					String methodName = method.getName();
					String funcDesc = "";
					VariantType returnValue = VariantType.Void;
					for (Annotation annotation : method.getAnnotations()) {
						if (annotation instanceof FunctionMeta) {
							if (((FunctionMeta) annotation).hide()) {
								continue methods;
							}
							funcDesc = ((FunctionMeta) annotation).description();
							returnValue = ((FunctionMeta) annotation).returnType();
						}
					}

					List<Argument> arguments = new LinkedList<Argument>();
					// Parameter 0 is the Controller. Each later parameter becomes an argument
					// whose name, mandatory flag and default come from its ArgMeta, and whose
					// variant type is looked up from the Java type's simple name, e.g. "String".
					for (int i = 1; i < method.getParameterTypes().length; i++) { // skip controller object
						ArgMeta meta = null;
						for (Annotation annotation : method.getParameterAnnotations()[i]) {
							if (annotation instanceof ArgMeta) {
								meta = (ArgMeta) annotation;
							}
						}
						VariantType type = VariantType.getValueOf(method.getParameterTypes()[i].getSimpleName());
						String argName = meta.name();
						arguments.add(buildArgument(argName, type, meta.isMandatory(), meta.defaultValue()));
					}

					addFunction(classInfo, methodName, returnValue, arguments, funcDesc);
				}

				typeInformation.classInfo.add(classInfo);
			}

			String jsonEnv = MAutoLib.getWebEnvironment();
			Gson gson = new Gson();
			// Gson turns the JSON array into a list whose objects are maps, so buildClassInfo(Map)
			// reads each element by key.
			LinkedList envs = gson.fromJson(jsonEnv, LinkedList.class);
			for (Object o : envs) {
				@SuppressWarnings("unchecked")
				ClassInfo classInfo = buildClassInfo((Map<String, Object>) o);
				typeInformation.classInfo.add(classInfo);
			}
			

			Marshaller marshaller = context.createMarshaller();
			// Formatted output indents the XML, and try-with-resources closes the file even if
			// marshalling fails.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			try (FileOutputStream out = new FileOutputStream(environmentFilePath)) {
				marshaller.marshal(typeInformation, out);
			}
		} catch (Exception e) {
			// Any failure, checked or not, leaves main as the original exception instead of a
			// wrapped one.
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, and after erasure the cast checks
		// nothing, so the original exception is thrown as is. The RuntimeException return type
		// only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	private static void addProperty(ClassInfo classInfo, String name, boolean forDescription, VariantType type, String propertyDesc) {
		// micclass is never written as a property, whatever its case.
		if ("micclass".equalsIgnoreCase(name)) {
			return;
		}
		classInfo.properties.property.add(buildProperty(name, forDescription, type, propertyDesc));
	}

	private static void addFunction(ClassInfo classInfo, String methodName, VariantType returnValue, List<Argument> arguments, String funcDesc) {
		classInfo.typeInfo.operation.add(buildFunction(methodName, returnValue, arguments, funcDesc));
	}

	private static Operation buildFunction(String name, VariantType type, List<Argument> arguments, String funcDesc) {
		Operation op = new Operation();
		op.name = toUpperCase(name);
		op.description = funcDesc;
		// A null or Void return type leaves returnValueType unset.
		if ((type != null) && (type != VariantType.Void)) {
			op.returnValueType = new ReturnValueType();
			op.returnValueType.type = new Type();
			op.returnValueType.type.variantType = type;
		}
		// The argument list is stored as passed, not copied.
		op.argument = arguments;
		return op;
	}

	public static String toUpperCase(String name) {
		// Capitalizes only the first character, using a fixed locale so the result does not depend
		// on the default locale; e.g. "runScript" becomes "RunScript". An empty name makes
		// substring throw.
		String firstLetter = name.substring(0, 1);
		String rest = name.substring(1);
		return firstLetter.toUpperCase(Locale.ENGLISH) + rest;
	}

	private static ClassInfo.Properties.Property buildProperty(String name, boolean forDescription, VariantType type, String propertyDesc) {
		ClassInfo.Properties.Property property = new ClassInfo.Properties.Property();
		property.forDescription = forDescription;
		property.name = name;
		property.type = new Type();
		// An empty description is left unset rather than stored as "".
		if ((propertyDesc != null) && !propertyDesc.isEmpty()) {
			property.description = propertyDesc;
		}
		property.type.variantType = type;
		return property;

	}

	private static ClassInfo buildClassInfo(Map<String, Object> o) {
		String className = (String) o.get("name");
		// iconIndex must arrive as a string that Long.parseLong accepts. MWebElement gets "" and
		// so no base class, while every other web class gets MWebElement as its base.
		ClassInfo classInfo = buildClassInfo(className, Long.parseLong((String)o.get("iconIndex")), (String)o.get("description"), (String)o.get("defaultOperation"), className.equals("MWebElement") ? "" : "MWebElement");
		
		Map<String, Object> properties = (Map<String, Object>) o.get("properties");
	    for(Map.Entry<String, Object> entry : properties.entrySet())
	    {
	    	Map<String, Object> value = (Map<String, Object>) entry.getValue();
	        // Each JSON property entry supplies for_description as a boolean and a type name; web
	        // properties always get an empty description.
	        boolean isForDescription = (boolean) value.get("for_description");
	        String propertyDesc = "";
	        addProperty(classInfo, entry.getKey(), isForDescription, VariantType.getValueOf(value.get("type").toString()), propertyDesc);
	    }
	    
	    Map<String, Object> functions = (Map<String, Object>) o.get("functions");
	    for(Map.Entry<String, Object> entry : functions.entrySet())
	    {
	    	Map<String, Object> value = (Map<String, Object>) entry.getValue();
	        List<Argument> arguments = new LinkedList<Argument>();
	        List<Object> args = (List<Object>) value.get("args");
	        for (Object arg : args) {
	        	Map<String, Object> map = (Map<String, Object>) arg;
	        	// Argument maps use the keys name, type and "manatory", plus an optional
	        	// defaultValue that becomes null when absent.
	        	arguments.add(buildArgument((String)map.get("name"), VariantType.getValueOf(map.get("type").toString()), (boolean)map.get("manatory"), (map.containsKey("defaultValue") ? map.get("defaultValue").toString() : null)));
	        }

	        String functionDesc = "";
	        // Each entry key is the function name and return_type gives its variant type; the
	        // description is always empty.
	        addFunction(classInfo, entry.getKey(), VariantType.getValueOf(value.get("return_type").toString()), arguments, functionDesc);
	    }

	    // Appends MWebProxy's exposed, non-hidden methods, such as runScript, to every web class
	    // by the same rules as main, so the hidden count, APICall and scrollIntoView are left out.
	    methods: for (Method method : AbstractTestableObject.getExposedMethods((Class<? extends AbstractTestableObject>) MWebProxy.class)) {
			String methodName = method.getName();
			String funcDesc = "";
			VariantType returnValue = VariantType.Void;
			for (Annotation annotation : method.getAnnotations()) {
				if (annotation instanceof FunctionMeta) {
					if (((FunctionMeta) annotation).hide()) {
						continue methods;
					}
					funcDesc = ((FunctionMeta) annotation).description();
					returnValue = ((FunctionMeta) annotation).returnType();
				}
			}

			List<Argument> arguments = new LinkedList<Argument>();
			for (int i = 1; i < method.getParameterTypes().length; i++) { // skip controller object
				ArgMeta meta = null;
				for (Annotation annotation : method.getParameterAnnotations()[i]) {
					if (annotation instanceof ArgMeta) {
						meta = (ArgMeta) annotation;
					}
				}
				VariantType type = VariantType.getValueOf(method.getParameterTypes()[i].getSimpleName());
				String argName = meta.name();
				arguments.add(buildArgument(argName, type, meta.isMandatory(), meta.defaultValue()));
			}

			addFunction(classInfo, methodName, returnValue, arguments, funcDesc);
		}
		
		return classInfo;
	}

	private static Argument buildArgument(String argumentName, VariantType type, boolean isMandatory,
			String defaultValue) {
		Argument arg = new Argument();
		// Every argument is an input, and a default is kept only for optional arguments; e.g.
		// runScript's ElementName gives name "ElementName", not mandatory, default "e".
		arg.name = toUpperCase(argumentName);
		arg.direction = "In";
		arg.isMandatory = isMandatory;
		if (!isMandatory) {
			arg.defaultValue = defaultValue;
		}
		arg.type = new Type();
		arg.type.variantType = type;
		return arg;
	}

	private static ClassInfo buildClassInfo(String className, long iconIdx, String description, String defaultOperation, String baseClassInfoName) {
		ClassInfo classInfo = new ClassInfo();

		classInfo.name = className;
		// -1 means no icon and leaves iconInfo unset; any other index is recorded with an empty
		// icon file name.
		if (iconIdx != -1) {
			classInfo.iconInfo = new IconInfo();
			classInfo.iconInfo.iconFile = "";
			classInfo.iconInfo.iconIndex = BigInteger.valueOf(iconIdx);
		}
		if ((description != null) && !description.isEmpty()) {
			classInfo.description = description;
		}
		if ((defaultOperation != null) && !defaultOperation.isEmpty()) {
			classInfo.defaultOperationName = defaultOperation;
		}
		// Empty lists are created here so addProperty and addFunction can append to them at once.
		classInfo.properties = new ClassInfo.Properties();
		classInfo.properties.property = new LinkedList<ClassInfo.Properties.Property>();
		classInfo.typeInfo = new TypeInfo();
		classInfo.typeInfo.operation = new LinkedList<Operation>();
		// A null or "" name means the class has no base class.
		if ((baseClassInfoName != null) && !baseClassInfoName.isEmpty()) {
			classInfo.baseClassInfoName = baseClassInfoName;
		}

		return classInfo;
	}

	private static ClassInfo buildClassInfo(Class<? extends AbstractTestableObject> cls) {

		String className = cls.getSimpleName();
		long iconIdx = getIconIndex(cls);
		String description = getClassDescription(cls);
		String defaultOperationName = getDefaultOperationName(cls);
		String baseClassInfoName = null;
		// Only a superclass inside the MObject hierarchy becomes the base class name, so MObject
		// itself gets none, since its superclass cannot be a subtype of MObject.
		Class<?> superClass = cls.getSuperclass();
		if (MObject.class.isAssignableFrom(superClass)) {
			baseClassInfoName = superClass.getSimpleName();
		}

		return buildClassInfo(className, iconIdx, description, defaultOperationName, baseClassInfoName);
	}

	public static String getClassDescription(Class<? extends AbstractTestableObject> cls) {
		// Matches by exact class, so a subclass of a listed class gets "" unless it is listed
		// itself.
		if (cls.equals(STNativeControl.class))
			return "SeeTest Native Control";
		else if (cls.equals(MObject.class))
			return "Superclass of SeeTest Native and Web UI elements";
		else if (cls.equals(MDriver.class))
			return "The root of the Object Repository hierarchy, exposes a set of utility functions";
		else if (cls.equals(MDevice.class))
			return "A mobile device object";
		else if (cls.equals(MApplication.class))
			return "A mobile Native application or Web URL";
		else if (cls.equals(MButton.class))
			return "A native button object";
		else if (cls.equals(MWebView.class))
			return "A mobile hybrid view";
		else if (cls.equals(MImageView.class))
			return "A mobile native image view";
		else if (cls.equals(MLabel.class))
			return "A mobile native label";
		else if (cls.equals(MPicker.class))
			return "A mobile native picker";
		else if (cls.equals(MTextField.class))
			return "A mobile native text edit field";
		else if (cls.equals(MSwitch.class))
			return "A mobile native switch";
		else if (cls.equals(MSlider.class))
			return "A mobile native slider";
		else if (cls.equals(MContainer.class))
			return "Mobile objects repository container";
		else if (cls.equals(MBrowser.class))
			return "Mobile browser";
		else if (cls.equals(MList.class))
			return "A mobile native list containing elements";
		return "";
	}

	public static String getDefaultOperationName(Class<? extends AbstractTestableObject> cls) {
		// Same exact-class lookup. buildClassInfo drops an empty default operation, so classes
		// such as MDriver and MContainer get none.
		if (cls.equals(STNativeControl.class))
			return "";
		else if (cls.equals(MObject.class))
			return "Click";
		else if (cls.equals(MDriver.class))
			return "";
		else if (cls.equals(MDevice.class))
			return "Open";
		else if (cls.equals(MApplication.class))
			return "Launch";
		else if (cls.equals(MButton.class))
			return "Click";
		else if (cls.equals(MWebView.class))
			return "RunJavaScript";
		else if (cls.equals(MImageView.class))
			return "Click";
		else if (cls.equals(MLabel.class))
			return "GetText";
		else if (cls.equals(MPicker.class))
			return "Pick";
		else if (cls.equals(MTextField.class))
			return "SetText";
		else if (cls.equals(MSwitch.class))
			return "Switch";
		else if (cls.equals(MSlider.class))
			return "SlideTo";
		else if (cls.equals(MContainer.class))
			return "";
		else if (cls.equals(MBrowser.class))
			return "Sync";
		else if (cls.equals(MList.class))
			return "ScrollTo";
		return "";
	}

	public static long getIconIndex(Class<? extends AbstractTestableObject> cls) {
		// -1, returned for MObject, MBrowser, MList and any unlisted class, makes buildClassInfo
		// omit the icon info.
		if (cls.equals(STNativeControl.class))
			return 5;
		else if (cls.equals(MObject.class))
			return -1L;
		else if (cls.equals(MDriver.class))
			return 113;
		else if (cls.equals(MDevice.class))
			return 114;
		else if (cls.equals(MApplication.class))
			return 115;
		else if (cls.equals(MButton.class))
			return 100;
		else if (cls.equals(MWebView.class))
			return 101;
		else if (cls.equals(MImageView.class))
			return 102;
		else if (cls.equals(MLabel.class))
			return 103;
		else if (cls.equals(MPicker.class))
			return 108;
		else if (cls.equals(MTextField.class))
			return 106;
		else if (cls.equals(MSwitch.class))
			return 105;
		else if (cls.equals(MSlider.class))
			return 107;
		else if (cls.equals(MContainer.class))
			return 116;
		else if (cls.equals(MBrowser.class))
			return -1;
		else if (cls.equals(MList.class))
			return -1;
		return -1;
	}
}
