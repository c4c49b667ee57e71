package com.evtavan.commons.misc;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class encapsulates the HTTP parameter set.
 */
public class Parameters {

	public static final String DAY_SUFFIX = "@day";
	public static final String MONTH_SUFFIX = "@month";
	public static final String YEAR_SUFFIX = "@year";

	public static final String HOUR_SUFFIX = "@hour";
	public static final String MINUTE_SUFFIX = "@minute";
	public static final String SECOND_SUFFIX = "@second";
	public static final String AMPM_SUFFIX = "@ampm";


	 /**
	  **
	  * Map containing the HTTP paramaters.
	  ***/
	protected Map params=null;

	 /**
	  **
	  * Default empty constructor
	  ***/
	 public Parameters(){
		 params=new HashMap();
	 }

   /**
	 ** Constructor with the given parameters map
	 ***/
	public Parameters(Map params) {
		this.params=params;
	}
	
	public void add(String name, double value) {
		add(name, Double.toString(value));
	}

	public void add(String name, int value) {
		add(name, Integer.toString(value));
	}

	public void add(String name, long value) {
		add(name, Long.toString(value));
	}

	public void add(String name, String value) {
		String[] items= getStrings(name);
		if (items == null) {
			items= new String[1];
			items[0]= value;
			params.put(name, items);
		} else {
			String[] newItems= new String[items.length + 1];
			System.arraycopy(items, 0, newItems, 0, items.length);
			newItems[items.length]= value;
			params.put(name, newItems);
		}
	}

 	/**
	 **
	 * Remove a parameter of the HashMap.
	 ***/
	public  Object remove(String name)	{
		return(params.remove(name));
	}

 	/**
	 **
	 * Returns true if a parameter is present in the HashMap.
	 ***/
	public boolean containsParameter(String name)	{
		return(params.containsKey(name));
	}

	/**
	 **
	 * Returns true if a date parameter is present in the HashMap.
	 ***/
	public boolean containsDateParameter(String key) {
		if ( 
			containsParameter(key + DAY_SUFFIX) &&
			containsParameter(key + MONTH_SUFFIX) &&
			containsParameter(key + YEAR_SUFFIX)
			) {
				return true;
			}
			else return false;
	}

	/**
	 **
	 * Returns true if a time parameter is present in the HashMap.
	 ***/
	public boolean containsTimeParameter(String key) {
		if ( 
			containsParameter(key + HOUR_SUFFIX) &&
			containsParameter(key + MINUTE_SUFFIX) &&
			containsParameter(key + SECOND_SUFFIX)
			) {
				return true;
			}
			else return false;
	}

	public Iterator getNames()	{
		return params.keySet().iterator();
	}
	
	/**
	 **
	 * Returns the boolean corresponding to the parameter name. Return defaultValue if
	 * no parameter found
	 ***/

	public boolean getBoolean(String name,boolean defaultValue)	{

		boolean value=defaultValue;
		Object object=params.get(name);

		if (object != null)	{
			String tmp=getString(name);

			if (tmp != null) {
				if (  (tmp.equalsIgnoreCase("1")) ||  (tmp.equalsIgnoreCase("true")) || (tmp.equalsIgnoreCase("on")) )	{
					value=true;
				}
				if ( (tmp.equalsIgnoreCase("0")) ||  (tmp.equalsIgnoreCase("false")) )	{
					value=false;
				}
			}
		}
		return value;
	}

	/**
	 **
	 * Returns the boolean corresponding to the parameter name. Retruns false if
	 * no parameter found
	 ***/
	public boolean getBoolean(String name)	{
		return(this.getBoolean(name,false));
	}



	/**
	 **
	 * Returns the boolean corresponding to the parameter name.
	 ***/

	public boolean[] getBooleans(String name)	{
		boolean[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new boolean[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i]= ( (temp[i].equalsIgnoreCase("1")) ||  (temp[i].equalsIgnoreCase("true")) || (temp[i].equalsIgnoreCase("on")) );
 			}
		}

		return value;
	}

	/**
	 **
	 * Returns the double corresponding to the parameter name.
	 ***/
	public double getDouble(String name, double defaultValue)	{
		double ret=defaultValue;
		try	{
			Object object=params.get(name);
			if (object != null)	{
				ret=Double.valueOf( ((String[])object)[0] ).doubleValue();
			}
		}
		catch (NumberFormatException e)	{
		}
		return ret;
	}

	/**
	 **
	 * Returns the double corresponding to the parameter name.
	 ***/
	public double getDouble(String name)	{
		return(this.getDouble(name, 0.0));
	}

	/**
	 **
	 * Returns the double corresponding to the parameter name. The name may appear
	 * several time in the Hashtable
	 ***/
	public double[] getDoubles(String name)	{
		double[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new double[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i]=Double.valueOf(temp[i]).doubleValue();
			}
		}
		return value;
	}

	/**
	 **
	 * Returns the float corresponding to the parameter name.
	 ***/
	public float getFloat(String name, float defaultValue)	{
		float ret=defaultValue;
		try	{
			Object object=params.get(name);
			if (object != null)	{
				ret=Float.valueOf( ((String[])object)[0] ).floatValue();
			}
		}
		catch (NumberFormatException e)	{
		}
		return ret;
	}

	/**
	 **
	 * Returns the float corresponding to the parameter name.
	 ***/
	public float getFloat(String name)	{
		return(this.getFloat(name, 0.0f));
	}

	/**
	 **
	 * Returns the float corresponding to the parameter name. The name may appear
	 * several time in the Hashtable
	 ***/
	public float[] getFloats(String name)	{
		float[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new float[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i] = Float.valueOf(temp[i]).floatValue();
			}
		}
		return value;
	}


	/**
	 **
	 * Returns an int value corresponding to the parameter name. Returns defaultValue
	 * if no parameter found.
	 ***/
	public int getInt(String name, int defaultValue)	{
		int i = defaultValue;

		try	{
			Object object=params.get(name);
			if (object != null)	{
				i = Integer.valueOf( ((String[])object)[0] ).intValue();
			}
		}
		catch (NumberFormatException e)	{
		}
		return i;
	}

   /**
	 **
	 * Returns an int value corresponding to the parameter name. Returns 0
	 * if no parameter found or if the parameter value could not be converted into an int.
	 ***/
   public int getInt(String name) {
      return this.getInt(name,0);
 	}

  /**
	 **
	 * Returns the int corresponding to the parameter name. The name may appear
	 * several time in the Hashtable
	 ***/
	public int[] getInts(String name)	{
		int[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new int[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i]=Integer.parseInt(temp[i]);
			}
		}
		return value;
	}

  	/**
	 **
	 * Returns a long value corresponding to the parameter name. Returns defaultValue
	 * if no parameter found.
	 ***/
   	public long getLong(String name, long defaultValue) {
		long l = defaultValue;

		try	{
			Object object=params.get(name);
			if (object != null)	{
				l = Long.valueOf( ((String[])object)[0] ).longValue();
			}
		}
		catch (NumberFormatException e)	{
		}
		return l;
	}

  /**
	 **
	 * Returns a long value corresponding to the parameter name. Returns 0
	 * if no parameter found or if the parameter value could not be converted into a long.
	 ***/
 	public long getLong(String name)	{
		return this.getLong(name,0);
	}

  /**
	 **
	 * Returns the long corresponding to the parameter name.The name may appear
	 * several time in the Hashtable
	 ***/
	public long[] getLongs(String name)	{
		long[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new long[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i]=Long.parseLong(temp[i]);
			}
		}
		return value;
	}

    /**
	 **
	 * Returns a byte value corresponding to the parameter name. Returns defaultValue
	 * if no parameter found.
	 ***/
	public byte getByte(String name, byte defaultValue)	{
		byte b = defaultValue;

		try	{
			Object object=params.get(name);
			if (object != null)	{
				b = Byte.valueOf( ((String[])object)[0] ).byteValue();
			}
		}
		catch (NumberFormatException e)	{
		}

    return b;
  }

   /**
	 **
	 * Returns a byte value corresponding to the parameter name. Returns 0
	 * if no parameter found or if the parameter value could not be converted into a byte.
	 ***/
	public byte getByte(String name) {
		return this.getByte(name, (byte) 0);
	}

	/**
	 **
	 * Returns the byte codes corresponding to the parameter name.The name may
	 * appear several time in the Hashtable
	 ***/
	public byte[] getBytes(String name)	{
		byte[] value=null;

		Object object=this.getStrings(name);
		if (object != null)	{
			String[] temp=(String[])object;
			value=new byte[temp.length];
			for (int i=0;i<temp.length;i++)	{
				value[i]=Byte.parseByte(temp[i]);
			}
		}
		return value;
	}

	/**
	 **
	 * Returns a String value corresponding to the parameter name. Returns null
	 * if no parameter found or if the parameter value is "null".
	 ***/
	public String getString(String name)	{
    try 
    {
      String value=null;

      Object object=params.get(name);

      if (object != null)	{
        value=((String[])object)[0];
      }
      if ( (value == null) ||  (value.equals("null")) )
        return null;
      else
        return value;
    }
    catch (ClassCastException e) {
       return null;
    }
	}

  	/**
   	 **
  	 * Returns a String value corresponding to the parameter name. Returns defaultValue
  	 * if no parameter found or if the parameter value is null.
  	 ***/
  	public String getString(String name, String defaultParameter)	{
    	String value=getString(name);
    	if ( (value == null) ||  (value.length()==0) || (value.equals("null")) )
    	{
    		return defaultParameter;
    	}
    	else
    	{
    		return value;
    	}
	}




	/**
	 **
	 * Returns the String corresponding to the parameter name.Thename may appear
	 * several time in the Hashtable
	 ***/
	public String[] getStrings(String name)	{
		String[] value=null;

		Object object=params.get(name);
		if (object != null)	{
			value=(String[])object;
		}
		return value;
	}

	/**
	 **
	 * Returns the date according to the format specified by a DateFormat
	 * and chosen by the user. The parameter should have the name parameterName
	 * and the date is returned in the java.util.Date class.
	 ***/
 	public Date getDate(String parameterName, DateFormat formatter, Date defaultValue)	{
		Date d = null;
 		String param = null;

   		if ( containsParameter(parameterName) ) {
 				try {

 						formatter.setLenient(false);
 						param=this.getString(parameterName);
 						if (param == null)
 							d = defaultValue;
 						else
 		    				d=formatter.parse(param);

 			  } catch (ParseException e)	{
 					d = defaultValue;
 				}
 		}
 		else	{
 			d=defaultValue;
 		}
 		return d;
	}

	/**
	 **
	 * Returns the date stored in three parameters called:
	 * parameterName@day
	 * parameterName@month
	 * parameterName@year
	 * the date is then constructed according to these parameters.
	 * If these parameters are not present, between parameterName@hour,
	 * parameterName@minute, parameterName@second and parameterName@ampm will
	 * do the job.
	 ***/
	public Date getDate(String parameterName)	{
		Date d = null;

    int hour;
		int day;
		int month;
		int year;

    Calendar cal;

    if (this.containsDateParameter(parameterName))  	{
			try	{
				year = this.getInt(parameterName + "@year");
				month = this.getInt(parameterName+ "@month");
				day = this.getInt(parameterName+ "@day");

				cal = new GregorianCalendar(year, month, day);
        cal.setLenient(false);
				d = cal.getTime();
			}
			catch (java.lang.IllegalArgumentException e)	{

			}
		}
		else if (this.containsTimeParameter(parameterName)) {

      String ampm;

    	try	{
        ampm = this.getString(parameterName+ "@ampm");

  			hour = this.getInt(parameterName + HOUR_SUFFIX);

        if (ampm!=null) {
          if (hour == 12) {
            if (Integer.parseInt(ampm)==1)
               hour=12;
            else
               hour=0;
          } else if (Integer.parseInt(ampm)== 1) {
              hour+=12;
          }
        }

        cal = new GregorianCalendar(1,1,1, hour,
          this.getInt(parameterName + MINUTE_SUFFIX),
          this.getInt(parameterName + SECOND_SUFFIX));

        cal.setLenient(false);
				d = cal.getTime();
  	  }	catch (java.lang.IllegalArgumentException e){}
    }
    else  {
        DateFormat df = DateFormat.getDateInstance();
        d=this.getDate(parameterName,df,null);
    }

		return d;
	}

	/**
	 **
	 * Returns the date according to the format specified by a DateFormat
	 * and chosen by the user. The parameter should have the name parameterName
	 * and the date is returned in the java.util.Date class.
	 ***/
	public Date getDate(String parameterName, DateFormat formatter)	{
		return this.getDate(parameterName, formatter, null);
	}


	/**
	 * Fills the properties of the given bean. The parameters should have the same name as the
	 * properties. Only writable properties will be set.
	 * @param bean The Java bean that should be filled.
	 * @throws java.lang.Exception Any exception occured during the work.
	 * @return the set of properties filled
	 */
	public Set fillProperties(Object bean)throws Exception {
		return fillProperties(bean,-1);
	}

	/**
	 * Fills the properties of the given bean. The parameters should have the same name as the
	 * properties. Only writable properties will be set.
	 * @param bean The Java bean that should be filled.
	 * @throws java.lang.Exception Any exception occured during the work.
	 * @return the set of properties filled
	 */
	public Set fillProperties(Object bean, int index) throws Exception {
		Set result=new HashSet();
		Class beanclass=bean.getClass();
		PropertyDescriptor[] props=Introspector.getBeanInfo(beanclass).getPropertyDescriptors();

		for (int i=0;i<props.length;i++){
			String propname=props[i].getName();
			Method setter=props[i].getWriteMethod();
			if ( setter!=null && (containsParameter(propname) || containsDateParameter(propname) || containsTimeParameter(propname))  ){
				setBeanProperty(bean,props[i],index);
				result.add(propname);
			}
		}
		return result;
	}

	protected void setBeanProperty(Object bean, PropertyDescriptor prop, int index) throws Exception{

		if (prop instanceof IndexedPropertyDescriptor)
			throw new Exception(prop.getName()+" is an indexed property (not supported)");

		if (!containsParameter(prop.getName()))
			index=-1;

		if (index>=0){
			if (getStrings(prop.getName()).length==1)
				index=0;
		}

		if (index>=0){
			if (getStrings(prop.getName()).length<=index)
				throw new Exception("invalid index given for property "+prop.getName());
		}

		Method setter=prop.getWriteMethod();
		if (setter==null)
			throw new Exception(prop.getName()+" is a read only property");

		Class propclass=prop.getPropertyType();
		Object[] args=new Object[1];
		if (propclass==java.lang.String.class){
			args[0] = index<0 ? getString(prop.getName()) : getStrings(prop.getName())[index];
		}
		else if (propclass==java.lang.Integer.class || propclass==java.lang.Integer.TYPE){
			args[0] = index<0 ? new Integer(getInt(prop.getName())) : new Integer(getInts(prop.getName())[index]);
		}
		else if (propclass==java.lang.Long.class || propclass==java.lang.Long.TYPE){
			args[0] = index<0 ? new Long(getLong(prop.getName())) : new Long(getLongs(prop.getName())[index]);
		}
		else if (propclass==java.lang.Boolean.class || propclass==java.lang.Boolean.TYPE){
			args[0] = index<0 ? new Boolean(getBoolean(prop.getName())) : new Boolean(getBooleans(prop.getName())[index]);
		}
		else if  (propclass==java.lang.Double.class || propclass==java.lang.Double.TYPE){
			args[0] = index<0 ? new Double(getDouble(prop.getName())) : new Double(getDoubles(prop.getName())[index]);
		}
		else if (propclass==java.lang.Float.class || propclass==java.lang.Float.TYPE){
			args[0] = index<0 ? new Float(getFloat(prop.getName())) : new Float(getFloats(prop.getName())[index]);
		}
		else if (propclass==java.util.Date.class){
			args[0] = getDate(prop.getName());
		}
		else {
				throw new Exception("property "+prop.getName()+" is of unsupported type "+propclass.toString());
		}
		setter.invoke(bean,args);
	}

	public String toString() {
		StringBuffer sb=new StringBuffer();

		Iterator it=params.keySet().iterator();

		while(it.hasNext())	{
			String	name=(String)it.next();
			try	{

				sb.append('{');
				sb.append(name);
				sb.append('=');

				String[] params=getStrings(name);

				if (params.length>1) {

					for (int i=0;i<params.length;i++) {

						if (i!=0) {
							sb.append(", ");
						}
						
						sb.append('[').append(params[i]).append(']');
					}
				} else {
					sb.append(params[0]);
				}

				sb.append("}\n");
			}
			catch (Exception ee)	{
				try	{
					sb.append('{');
					sb.append(name);
					sb.append('=');
					sb.append("ERROR?");
					sb.append("}\n");
				}
				catch (Exception e)	{
				}
			}
		}
		return sb.toString();
	}

}
