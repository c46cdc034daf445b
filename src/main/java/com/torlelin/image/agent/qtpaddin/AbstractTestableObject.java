/*
 * Base class for the add-in's testable objects. It keeps description properties that match
 * per-class property metadata, and a map of runtime properties. It builds XML descriptions of the
 * object and its parent chain through JAXB, and runs named commands on annotated methods through
 * reflection. Metadata for a Java class comes from a static propertiesMeta field, found by walking
 * up the superclasses. Metadata for web classes is parsed from a JSON environment the first time
 * it is needed. The nested Property class turns raw values into typed values using the type that
 * metadata gives for its name.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.google.gson.Gson;

import imagestudio.Messages;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;

/**
 * This is the Base class of all testable objects in the QTP add-in. Every object exposed by the QTP add-in should derive from here.
 */
public abstract class AbstractTestableObject implements ITestable
	{
		static Logger log = Logger.getLogger(AbstractTestableObject.class);
		/**
		 * Equals 300,000 milliseconds, that is five minutes.
		 */
		protected final int PROPERTIES_EXPIRE_TIME = 5 * 60 * 1000;
		/**
		 * Keyed by property name; the constructor fills it from the runtime properties and then
		 * from the description properties.
		 */
		public final Map<String, Object> cachedRuntimeProperties = new HashMap<>();
		public long cachedPropsTimeStamp = 0L;
		public String micclass;
		public final String displayName;

		/**
		 * Stays null until getObjectID creates and registers it.
		 */
		private ObjectID objectID;

		/**
		 * Holds only micclass, put there by the static block. getPropsMeta(Class) reads it by
		 * reflection through its field name, so a subclass that declares its own propertiesMeta
		 * field is used instead of this one.
		 */
		private final static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();

		/**
		 * All instance field initializers, including descriptionPropMap declared further down, run
		 * before this body, so addProperties can store into that map. If several properties are
		 * named micclass, the loop keeps the value of the last one.
		 */
		public AbstractTestableObject(@Nullable String displayName, Collection<Property> properties, Collection<Property> runtimeProps)
			{
				this.displayName = displayName;
				if (properties != null)
					{
						for (Property property : properties)
							{
								if (property.getName().equals("micclass"))
									{
										this.micclass = property.getValue().toString();
									}
							}
					}
				if (properties != null) addProperties(properties);
				this.cachedPropsTimeStamp = System.currentTimeMillis();
				if (runtimeProps != null)
					{
						for (Property runtimeProp : runtimeProps)
							{
								cachedRuntimeProperties.put(runtimeProp.getName(), runtimeProp.getValue());
							}
						// Runs only when runtimeProps is non-null. Runtime values win, and
						// description values only fill keys that are still missing.
						for (Property property : this.getDescriptionProperties())
							{
								if (!cachedRuntimeProperties.containsKey(property.getName()))
									{
										cachedRuntimeProperties.put(property.getName(), property.getValue());
									}
							}
					}
			}

		static
			{
				propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, true));
			}

		/**
		 * If the metadata lookup fails or returns null, an empty map is used, so every property is
		 * then logged as unknown and dropped. Keys come from Property.getName, so "android_text"
		 * is stored under "text", and a later duplicate overwrites an earlier one.
		 */
		protected void addProperties(Collection<Property> properties)
			{
				Map<String, PropertyMeta> metaData = new HashMap<>();
				try
					{
						metaData = getPropsMeta(this);
					}
				catch (Exception e)
					{
						log.error("Failed to get propsMeta for " + this, e);
					}
				if (metaData == null) metaData = new HashMap<>();
				for (Property property : properties)
					{
						if (metaData.containsKey(property.getName()))
							{
								// The result is discarded; the call converts the value, so a value
								// that can't be converted throws here, before it is stored.
								property.getValue();
								AbstractTestableObject.this.descriptionPropMap.put(property.getName(), property);
							}
						else
							{
								log.error("Unknown property: " + property);
							}
					}
			}

		@Override
		public final ObjectID getObjectID()
			{
				// The ID is generated and stored with the controller only on the first call; every
				// later call returns the same object.
				if (this.objectID == null)
					{
						this.objectID = generateObjectID();
						QtpAddinController.getInstance().storeTestable(this.objectID, this);
					}
				return this.objectID;
			}

		public static final Map<String, PropertyMeta> getPropsMeta(AbstractTestableObject obj)
			{
				// Web proxies are looked up by element type in the JSON-derived metadata; every
				// other object is looked up by its Java class.
				if (obj instanceof MWebProxy) return getPropsMeta(obj.getElementType());
				return getPropsMeta(obj.getClass());
			}

		final static Map<Class<? extends AbstractTestableObject>, Map<String, PropertyMeta>> propsMapMeta = new HashMap<>();
		final static Map<String, Map<String, PropertyMeta>> propsMapMetaWeb = new HashMap<>();
		/**
		 * Set only after the whole JSON list has been parsed, so a parse that fails part way is
		 * tried again on the next call.
		 */
		private static boolean propsMapMetaWebInit = false;

		protected final Map<String, Property> descriptionPropMap = new HashMap<>();

		/**
		 * Each JSON entry needs a "name" and a "properties" map from property name to {type,
		 * for_description}. A missing for_description fails when it is unboxed. A class name not
		 * in the list yields null.
		 */
		public static final Map<String, PropertyMeta> getPropsMeta(String webClassName)
			{
				if (!propsMapMetaWebInit)
					{
						Collection<Map<String, Object>> webClasses = new Gson().fromJson(MAutoLib.getWebEnvironment(), LinkedList.class);
						for (Map<String, Object> obj : webClasses)
							{
								String className = (String)obj.get("name");
								Map<String, PropertyMeta> propertiesMap = new HashMap<String, PropertyMeta>();
								Map<String, Map<String, Object>> objProperties = (Map<String, Map<String, Object>>)obj.get("properties");
								for (Map.Entry<String, Map<String, Object>> property : objProperties.entrySet())
									{
										VariantType type = VariantType.getValueOf(property.getValue().get("type").toString());
										PropertyMeta pMeta = new PropertyMeta(property.getKey(), type, (Boolean)property.getValue().get("for_description"));
										propertiesMap.put(property.getKey(), pMeta);
									}
								propsMapMetaWeb.put(className, Collections.unmodifiableMap(propertiesMap));
							}
						propsMapMetaWebInit = true;
					}
				return propsMapMetaWeb.get(webClassName);
			}

		/**
		 * Walks from clazz up the superclasses until one declares propertiesMeta. The result is
		 * cached under the class that declares the field, not under the class first asked for. So
		 * for B extends A, where only A declares it, each call for B walks up again and then hits
		 * A's cache entry. The unmodifiable map is a view, so later changes to the static map show
		 * through.
		 */
		@SuppressWarnings("unchecked")
		public static final Map<String, PropertyMeta> getPropsMeta(Class<? extends AbstractTestableObject> clazz)
			{
				while (true)
					{
						if (propsMapMeta.containsKey(clazz)) return propsMapMeta.get(clazz);
						try
							{
								Field field = clazz.getDeclaredField("propertiesMeta");
								field.setAccessible(true);
								// The field is static, so the argument given to get is ignored.
								Map<String, PropertyMeta> retVal = (Map<String, PropertyMeta>)(Map) Collections.unmodifiableMap((Map<?, ?>) (Map) field.get(clazz));
								field.setAccessible(false);
								propsMapMeta.put(clazz, retVal);
								return retVal;
							}
						catch (NoSuchFieldException e)
							{
								// AbstractTestableObject declares the field itself, so the walk
								// normally ends there; the Error branch is reached only when the
								// chain leaves this hierarchy.
								if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass()))
									{
										clazz = (Class<? extends AbstractTestableObject>)clazz.getSuperclass();
									}
								else
									{
										Logger.getLogger(clazz).error("This class does not have static field propertiesMeta", e);
										throw new Error(e);
									}
							}
						catch (Exception e)
							{
								Logger.getLogger(clazz).error("Failed to get propertiesMeta for this class", e);
								throw new Error(e);
							}
					}
			};

		public Property getDescriptionProperty(String name)
			{
				// "Html Tag" becomes "html_tag". Platform prefixes are not stripped here, while
				// the stored keys have them removed.
				return this.descriptionPropMap.get(name.toLowerCase().replace(" ", "_"));
			}

		public Object getDescriptionPropertyValue(String name)
			{
				if (getDescriptionProperty(name) != null) return getDescriptionProperty(name).getValue();
				return null;
			}

		@Override
		public String toString()
			{
				// The leading newline puts each object on its own line when a collection of them
				// is printed.
				return "\n" + getDisplayName() + "[" + this.descriptionPropMap.entrySet() + "]";
			}

		@Override
		public String getDisplayName()
			{
				return this.displayName;
			}

		@Override
		public String getElementType()
			{
				return getClass().getSimpleName();
			}

		@Override
		public List<Object> getProperties(String[] name)
			{
				List<Object> retVal = new LinkedList<>();
				for (String currName : name)
					{
						Property entry = this.descriptionPropMap.get(currName.toLowerCase().replace(" ", "_"));
						if ((entry != null) && (entry.getValue() != null))
							{
								retVal.add(entry.getValue());
							}
						else
							{
								retVal.add("");
							}
					}
				return retVal;
			}

		private Element getDescriptionElement()
			{
				Element element = new Element();
				element.setName(getDisplayName());
				element.setType(getElementType());
				for (Property property : this.descriptionPropMap.values())
					{
						// micclass is skipped because it already goes out as the element type.
						if (property.getName().equalsIgnoreCase("micclass")) continue;
						Element.Property propElement = new Element.Property();

						propElement.setName(property.getName());
						propElement.setValue(property.getValue().toString());
						propElement.setRegExp(property.isRegex());
						element.getProperty().add(propElement);
					}
				return element;
			}

		/**
		 * Iterates over the class's metadata rather than the stored properties, so every declared
		 * property is written, with "" where no value is held. The order follows HashMap
		 * iteration.
		 */
		private Element getAddElement(int index, boolean forDescription)
			{
				Element element = new Element();
				element.setName(getDisplayName());
				element.setType(getElementType());
				element.setIndex(index + "");
				Map<String, PropertyMeta> props = (getClass() == MWebProxy.class) ? getPropsMeta(getElementType()) : getPropsMeta(getClass());
				for (PropertyMeta property : props.values())
					{
						if ((forDescription) && (!property.forDescription)) continue;
						if (property.name.equalsIgnoreCase("micclass")) continue;
						Object propertyValue = getProperties(new String[] { property.name }).get(0);
						Element.Property propElement = new Element.Property();
						propElement.setName(property.name);
						propElement.setValue(propertyValue.toString());
						element.getProperty().add(propElement);
					}
				return element;
			}

		@Override
		public String buildDescription()
			{
				Element parent = null;
				// Starts at this object and climbs to the root. Each element found becomes the new
				// outer element and wraps the previous one. For Browser > Page > Edit, called on
				// Edit, Browser ends up holding Page, which holds Edit, and Browser is what gets
				// marshalled. Each ancestor is cast, so it must be an AbstractTestableObject.
				for (ITestable testable = this; testable != null; testable = (ITestable)testable.getParent())
					{
						Element e = ((AbstractTestableObject)testable).getDescriptionElement();

						e.setElement(parent);
						parent = e;
					}
				try
					{
						JAXBContext jContext = JAXBContext.newInstance(new Class[] { Element.class });

						Marshaller marshallObj = jContext.createMarshaller();
						marshallObj.setProperty("jaxb.formatted.output", Boolean.valueOf(false));
						// A fragment leaves out the XML declaration, so the string can be placed
						// inside a larger document.
						marshallObj.setProperty("jaxb.fragment", Boolean.valueOf(true));

						StringWriter sw = new StringWriter();
						marshallObj.marshal(parent, sw);

						String xmlString = sw.toString();
						return xmlString;
					}
				catch (Throwable thr)
					{
						throw sneakyThrow(thr);
					}
			}

		public Map<String, Object> execute(String method, Object[] args, Controller controller)
			{
				String postfix = "fromuserfunc";
				// The suffix check ignores case, so "ClickFromUserFunc" becomes "Click".
				if (method.toLowerCase().endsWith(postfix)) method = method.substring(0, method.length() - postfix.length());
				List<Object> myArgs = new LinkedList<>(Arrays.asList(args));
				// An unknown name throws InternalException here, outside the try. A null result
				// only means the arguments did not match. myArgs may grow with default values, so
				// args is rebuilt from it afterwards.
				Method func = findMatchingMethod(method, getClass(), myArgs);
				args = myArgs.toArray();
				if (func != null)
					{
						try
							{
								// Every exposed method takes the Controller first, so the user
								// arguments move over by one position.
								Object[] params = new Object[args.length + 1];
								params[0] = controller;
								for (int i = 0; i < args.length; i++)
									{
										params[i + 1] = args[i];
									}
								Map<String, Object> result = (Map<String, Object>)func.invoke(this, params);
								if (result != null) result.put("method", func.getName());
								// The "erroMessage" key is spelled this way; a non-empty value
								// marks the result as failed and points retKey at the message.
								if (result != null && result.containsKey("erroMessage") && result.get("erroMessage") != null && !"".equals(result.get("erroMessage")))
									{
										result.put("status", "false");
										result.put("retKey", "erroMessage");
									}
								if (result != null && !result.containsKey("status"))
									{
										result.put("status", "true");
									}
								// If retKey is absent or names a key the result lacks, it falls
								// back to "status". For example, {value:5, retKey:"value"} keeps
								// its retKey and gains status "true".
								if (result != null && (!result.containsKey("retKey") || !result.containsKey(result.get("retKey"))))
									{
										result.put("retKey", "status");
									}
								return result;
							}
						catch (Throwable e)
							{
								Throwable ex = e;
								// Reflection wraps what the invoked method throws, so the cause is
								// reported; wrong argument counts or types also end up in this
								// map.
								if (e instanceof InvocationTargetException && ex.getCause() instanceof Throwable) ex = ex.getCause();
								return QtpAddinController.buildErrorMessageMap(ex.getClass().getSimpleName() + ": " + ex.getMessage());
							}
					}
				else return QtpAddinController.buildErrorMessageMap(Messages.getString("uft.addin.Run.CommandNotFound.error.message", new Object[] { method, getElementType() }));
			}

		/**
		 * Parameter i (counted from 1, skipping the Controller) is matched with args[i-1]. A
		 * non-null argument must be assignable to the parameter type. A missing or null one must
		 * be optional, and is then replaced by its ArgMeta default parsed for the type. For
		 * example, with an optional Integer parameter whose default is "3" and no arguments given,
		 * null is appended and then set to 3. A parameter without ArgMeta that gets no value, or a
		 * default that won't parse, such as "" for Integer, ends in the catch below.
		 */
		protected Method findMatchingMethod(String methodName, Class<? extends AbstractTestableObject> clazz, List<Object> args)
			{
				Method func = getExposedMethodsMap(clazz).get(methodName.toLowerCase());
				if (func == null) throw new InternalException(null, Messages.getString("uft.addin.Run.CommandNotFound.error.message", new Object[] { methodName, clazz.getSimpleName() }), InternalException.USER_INPUT_ERROR);
				for (int i = 1; i < func.getParameterTypes().length; i++)
					{
						try
							{
								ArgMeta arg = null;
								for (Annotation anot : func.getParameterAnnotations()[i])
									{
										if ((anot instanceof ArgMeta))
											{
												arg = (ArgMeta)anot;
											}
									}
								Class<?> argType = func.getParameterTypes()[i];
								if ((args.size() >= i) && (args.get(i - 1) != null))
									{
										Class<? extends Object> type = args.get(i - 1).getClass();
										if (!ClassUtils.isAssignable(type, argType)) return null;
									}
								else if (arg.isMandatory())
									{
										return null;
									}
								else
									{
										if (args.size() < i)
											{
												args.add(null);
											}
										switch (argType.getSimpleName())
											{
												case "Boolean":
													args.set(i - 1, new Boolean(arg.defaultValue()));
													break;
												case "Integer":
													args.set(i - 1, new Integer(arg.defaultValue()));
													break;
												case "String":
												// Any type not listed receives the raw default
												// string.
												default:
													args.set(i - 1, arg.defaultValue());
													break;
												case "Double":
													args.set(i - 1, new Double(arg.defaultValue()));
											}
									}
							}
						catch (Exception e)
							{
								throw new InternalException(null, "Error in arg #" + i + ": " + e.getMessage(), InternalException.USER_INPUT_ERROR);
							}
					}
				return func;
			}

		public static Collection<Method> getExposedMethods(Class<? extends AbstractTestableObject> clazz)
			{
				return getExposedMethodsMap(clazz).values();
			}

		/**
		 * A method is exposed when it returns exactly Map<String, Object>, carries FunctionMeta,
		 * and takes a Controller (its class or interface) first. Names are lowercased, so two
		 * exposed methods differing only in case or by overload cause an error. The map is rebuilt
		 * on every call.
		 */
		public static Map<String, Method> getExposedMethodsMap(Class<? extends AbstractTestableObject> clazz)
			{
				// Entries from the subclass take precedence. The recursion stops once the
				// superclass is outside this hierarchy.
				try
					{
						Map<String, Method> retVal = new HashMap<>();
						for (Method currMethod : clazz.getMethods())
							{
								if ((currMethod.getGenericReturnType() instanceof ParameterizedType))
									{
										ParameterizedType parmType = (ParameterizedType)currMethod.getGenericReturnType();
										if ((parmType.getRawType().equals(Map.class)) && (parmType.getActualTypeArguments().length == 2) && (parmType.getActualTypeArguments()[0].equals(String.class)) && (parmType.getActualTypeArguments()[1].equals(Object.class)))
											{
												boolean isFunc = false;
												Annotation[] methodAnnotations = currMethod.getAnnotations();
												int annotationCount = methodAnnotations.length;
												for (int j = 0; j < annotationCount; j++)
													{
														Annotation anot = methodAnnotations[j];
														if ((anot instanceof FunctionMeta))
															{
																isFunc = true;
																break;
															}
													}
												if ((isFunc) && (currMethod.getParameterTypes().length > 0) && (currMethod.getParameterTypes()[0].isAssignableFrom(Controller.class)))
													{
														for (int i = 1; i < currMethod.getParameterTypes().length; i++)
															{
																currMethod.getParameterAnnotations();
															}
														if (retVal.containsKey(currMethod.getName().toLowerCase())) throw new Exception("Ambiguty Error: More then one function declaration exists for '" + currMethod.getName() + "' in class " + clazz.getSimpleName());
														retVal.put(currMethod.getName().toLowerCase(), currMethod);
													}
											}
									}
							}
						// getMethods already returns inherited public methods. What this merge
						// adds is a superclass's annotated method whose override lacks
						// FunctionMeta, since Inherited has no effect on method annotations.
						// Invoking that Method on a subclass instance still dispatches to the
						// override.
						if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass()))
							{
								@SuppressWarnings("unchecked")
								Collection<Method> superMethods = getExposedMethods((Class<? extends AbstractTestableObject>)clazz.getSuperclass());
								for (Method method : superMethods)
									{
										if (!retVal.containsKey(method.getName().toLowerCase()))
											{
												retVal.put(method.getName().toLowerCase(), method);
											}
									}
							}
						return retVal;
					}
				catch (Throwable thr)
					{
						throw sneakyThrow(thr);
					}
			}

		@Override
		public Object run(String path, Object... args)
			{
				Map<String, Object> result = execute(path, args, QtpAddinController.getInstance());
				// Returns the value that retKey names, so with retKey "status" the result is the
				// string "true" or "false".
				return result.get(result.get("retKey"));
			}

		protected abstract ObjectID generateObjectID();

		public List<ITestable> getChildren()
			{
				return getChildren(null);
			}

		/**
		 * Returns a new empty list whatever the filter is.
		 */
		@Override
		public List<ITestable> getChildren(String filter)
			{
				List<ITestable> retVal = new LinkedList<>();
				return retVal;
			}

		@Override
		public String learnChildObjects(String xmlQuery, List<String> idMap)
			{
				List<ITestable> objects = new LinkedList<>();
				// Inserting at the front orders the chain root first.
				for (ITestable testable = this; testable != null; testable = (ITestable)testable.getParent())
					{
						objects.add(0, testable);
					}
				Element prevElement = null;
				Element rootElement = null;
				// The index is the depth: in Browser > Page > Edit, Browser gets 0 and Edit gets
				// 2.
				int index = 0;
				for (ITestable obj : objects)
					{
						Element parent = prevElement;
						prevElement = ((AbstractTestableObject)obj).getAddElement(index, true);
						if (parent != null)
							{
								parent.setElement(prevElement);
							}
						else
							{
								rootElement = prevElement;
							}
						index++;
					}
				try
					{
						JAXBContext jContext = JAXBContext.newInstance(new Class[] { Element.class });

						Marshaller marshallObj = jContext.createMarshaller();
						marshallObj.setProperty("jaxb.formatted.output", Boolean.valueOf(false));
						marshallObj.setProperty("jaxb.fragment", Boolean.valueOf(true));

						StringWriter sw = new StringWriter();
						marshallObj.marshal(rootElement, sw);
						// IDs are added in the same root-first order as the nested elements, and
						// only after marshalling has succeeded. getObjectID also registers any
						// object that had no ID yet.
						for (ITestable obj : objects)
							{
								idMap.add(obj.getObjectID().stringify());
							}
						return sw.toString();
					}
				catch (Throwable thr)
					{
						throw sneakyThrow(thr);
					}
			}

		public Collection<Property> getDescriptionProperties()
			{
				// Returns the map's live values view, not a copy.
				return this.descriptionPropMap.values();
			}

		/**
		 * Rethrows any throwable, checked or not, without wrapping it.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				// T is inferred as an unchecked type at each call site, so checked throwables need
				// no throws clause. The RuntimeException return type lets callers write "throw
				// sneakyThrow(t)", although this method never returns normally.
				throw (T) thrown;
			}
	

		@Target({ ElementType.METHOD })
		@Retention(RetentionPolicy.RUNTIME)
		@Documented
		@Inherited
		public @interface FunctionMeta {
			public abstract String description();
	
			// Defaults to Void for methods that return no value.
			public abstract VariantType returnType() default VariantType.Void;
	
			public abstract boolean hide() default false;

			public abstract boolean override() default false;
		}

		/**
		 * Marks a parameter of an exposed method; EnvironmentBuilder and getMethod read it by reflection.
		 */
		@Target({ ElementType.PARAMETER })
		@Retention(RetentionPolicy.RUNTIME)
		@Documented
		public @interface ArgMeta {
			public abstract String name();

			public abstract boolean isMandatory() default true;

			// Parsed by findMatchingMethod as Boolean, Integer or Double when the parameter has
			// one of those types, and used as the raw string for any other type.
			public abstract String defaultValue() default "";
		}

		/**
		 * The meta data of one property of a testable class, kept in each class's static propertiesMeta map.
		 */
		public static class PropertyMeta {
			public final String name;
			public final VariantType type;
			/**
			 * When getAddElement is asked for description output, properties with this flag false
			 * are left out.
			 */
			public final boolean forDescription;

			public PropertyMeta(String name, VariantType type, boolean forDescription) {
				this.name = name;
				this.type = type;
				this.forDescription = forDescription;
			}
		}

		/**
		 * A named raw value whose name is normalised on construction. The value is converted on
		 * every read, using the type that the metadata of its Java class or web class gives for
		 * the name.
		 */
		public static class Property {
			protected static final long serialVersionUID = 7853139141305824128L;
			private boolean regex = false;
			public Class<? extends AbstractTestableObject> clazz = null;
			private final String name;
			private final Object value;
			public String webClazzName;

			public Property(String name, Object value,
					Class<? extends AbstractTestableObject> clazz) {
				// The match is case-sensitive and runs before lowercasing, so "O_Index" is stored
				// as "o_index", not "index". Any other name has spaces turned into underscores and
				// is lowercased.
				if (name.equals("o_index")) {
					this.name = "index";
				} else {
					this.name = name.replace(" ", "_").toLowerCase();
				}
				this.value = value;
				this.clazz = clazz;
				// Converts the value once so that a value that can't be converted makes
				// construction fail. The web-class constructor below does not make this check.
				this.getValue();
			}

			public Property(String name, Object value,
					String webClazzName) {
				this.webClazzName = webClazzName;
				this.value = value;
				if (name.equals("o_index")) {
					this.name = "index";
				} else {
					this.name = name.replace(" ", "_").toLowerCase();
				}
			}

			public boolean isRegex() {
				// The switch uses the stored name, which keeps its platform prefix, so "ios_xpath"
				// falls through to the flag.
				switch (this.name) {
				case "o_index":
				case "css":
				case "html_id":
				case "html_tag":
				case "xpath":
				case "index":
					return false;
				case "href":
					return false;
				}
				return this.regex;
			}

			public void setRegex(boolean value) {
				this.regex = value;
			}

			public DeviceType getDeviceType() {
				// Reads the prefix of the stored name, which getName would strip.
				if (this.name.startsWith("android_")) {
					return DeviceType.ANDROID;
				}
				if (this.name.startsWith("wp_")) {
					return DeviceType.WP8;
				}
				if (this.name.startsWith("ios_")) {
					return DeviceType.IOS_APP;
				}
				if (this.name.startsWith("bb_")) {
					return DeviceType.BB;
				}
				return DeviceType.UNKNOWN;
			}

			@SuppressWarnings("unchecked")
			public VariantType getType() {
				String fixedName = getName().toLowerCase();
				Map<String, PropertyMeta> propsMeta = null;
				if (this.clazz == null) {
					try {
						propsMeta = AbstractTestableObject.getPropsMeta(this.webClazzName);
					} catch (Exception e) {
						AbstractTestableObject.log.error("No PropertyMeta found for web class " + this.webClazzName, e);
					}
				} else {
					propsMeta = AbstractTestableObject.getPropsMeta(this.clazz);
				}
				PropertyMeta propMeta = propsMeta == null ? null : propsMeta.get(fixedName);

				VariantType retVal = propMeta != null ? ((PropertyMeta) propMeta).type : null;
				if (retVal == null) {
					switch (fixedName) {
					case "predicate":
						return VariantType.Function;

					case "on_screen":
					case "visible":
					case "disabled":
					case "enabled":
					case "checked":
					case "has_dimension":
					case "in_viewport":
						return VariantType.Boolean;

					case "index":
					case "o_index":
					case "abs_x":
					case "abs_y":
					case "width":
					case "height":
					case "dev_x":
					case "dev_y":
					case "dev_width":
					case "dev_height":
						return VariantType.Integer;
					}
				} else {
					return retVal;
				}
				return VariantType.String;
			}

			/**
			 * Strips at most one leading platform prefix: "android_text" becomes "text", and
			 * "wp_ios_x" becomes "ios_x".
			 */
			public String getName() {
				String retVal = this.name.toLowerCase().replace(" ", "_");
				if (retVal.startsWith("android_"))
					retVal = retVal.substring(8);
				else if (retVal.startsWith("wp_"))
					retVal = retVal.substring(3);
				else if (retVal.startsWith("ios_"))
					retVal = retVal.substring(4);
				else if (retVal.startsWith("bb_")) {
					retVal = retVal.substring(3);
				}
				return retVal;
			}

			public String toString() {
				return "[" + this.name + ", " + this.value + "]";
			}

			/**
			 * Not cached, so each call repeats the metadata lookup. For Boolean, "0", Integer 0,
			 * false and "false" in any case give false, and anything else gives true.
			 */
			public Object getValue() {
				if (this.value == null)
					return null;
				switch (getType()) {
				case Boolean:
					if ((this.value.equals("0")) || (this.value.equals(Integer.valueOf("0"))) || (this.value.equals(false))
							|| ("false".equalsIgnoreCase(this.value.toString()))) {
						return false;
					}
					return true;
				case Integer:
					// Parses the value as a double and truncates it, so "3.7" becomes 3 and "-2.9"
					// becomes -2. A non-numeric string throws NumberFormatException.
					return Integer.valueOf(((Double) Double.valueOf(this.value.toString())).intValue());

				case Decimal:
					return Double.valueOf(this.value.toString());

				case String:
				case Function:
					return this.value.toString();
				}
				// Any type without its own case returns the raw value unchanged.
				return this.value;
			}
		}
	}
