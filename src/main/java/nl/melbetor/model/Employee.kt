/*
 * An employee record that SharedPreferenceHelper stores as Gson JSON under "logged_user". It can
 * nest another Employee in user and carries an optional session token and error text.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Employee{
    public var _id:String="";
    public var first_name: DefaultData = DefaultData();
    public val infix: DefaultData = DefaultData();
    public val last_name: DefaultData = DefaultData();
    public var rate_group: DefaultData = DefaultData();
    public val user:Employee? =null;
    public val app_session_token:String?=null;
    public val error: String?=null;
    public val archived: Boolean? = null;
    public val last_modified: Long = 0;

}
