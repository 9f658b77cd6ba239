package com.garvetor.discovery;

import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

/**
 * A field whose value comes straight from its value function, with no external query.
 */
public class DirectItem extends DiscoveryField {
	public DirectItem() {
		super();
	}
	public DirectItem(DiscoveryItem discoveryItem) {
		super(discoveryItem);
	}

	/**
	 * Only this constructor sets the method to Direct.
	 */
	public DirectItem(Document d,DiscoveryItem discoveryItem){
		super(d,discoveryItem);
		//The method used is "Direct"
		method="Direct";
	}
	@Override 
	public void applyOverrides(Boolean saveOriginal){
		super.applyOverrides(saveOriginal);
		//Nothing extra
	}
	@Override
	public void restoreSaved(){
		super.restoreSaved();
		//Nothing extra
	}
	@Override
	public void execute(){
		/**
		 * Uses the value computed by the value function directly.
		 * Line items use a stored key value when one exists; table items
		 * either split the value into rows or write it into every row.
		 */
		if(this.discoveryItem.type.compareToIgnoreCase("Line")==0){
			QueryResult keyResults=this.getKeyValue();
			if(keyResults!=null &&keyResults.next()){
				currentValue=keyResults.getStringAt(1);
			}else{
				//No stored value was found - apply the value function and parse
				applyValueFunction(variables);
				System.out.println("Processing DirectField Data:"+currentValue);
				//As this is a line type - we have to use parse rows
				parseRows();
			}//Apply value function and parse
		}else{
			applyValueFunction(variables);
			System.out.println("Processing DirectField Data:"+currentValue);
			// A value function other than None yields a value that is split into rows. Otherwise
			// parseRows runs and the value function is applied again for each row key.
			if(this.valueFunction!=null&& this.valueFunction.compareToIgnoreCase("None")!=0){
				resultRows=this.splitValues();
			}else{
				//Set the row to missing - no parsing needed
				resultRows=null;
				parseRows();
				// Needs itemGroup.rowsByKey to be filled. Each row receives currentValue as it
				// stands right after its own recomputation.
				for(String rowKey:this.itemGroup.rowsByKey.keySet()){
					//Recompute the value for each row
					this.applyValueFunction(variables);
					this.itemGroup.rowsByKey.get(rowKey).put(this.tableField, currentValue);
				}
			}
		}
	}//end of execute
	
	@Override
	public String toXml(){
		return super.toXml();
	}//end of toXml
	@Override
	/**
	 * Returns a copy of this field item
	 */
	public DiscoveryField copyField() {
		DirectItem copy=new DirectItem(this.discoveryItem);
		copy.loadFromMap(this.toMap());
		return copy;
	}//end of copy	
}//end of DirectItem
