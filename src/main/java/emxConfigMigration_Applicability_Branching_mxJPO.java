/*
 * Reads object ids, one per line, from the file named by args[0] and migrates them in batches of
 * 100. Each batch is loaded with one select query. The objects are then walked one by one. Objects
 * whose discipline is CfgApplicability_Workspace are skipped. Each of the others goes through
 * MigCommon.getNewSRObjectListAfterBranching and, when MigCommon.BinaryExpression is set, gets its
 * expression and compiled-expression attributes rewritten. Each object is committed or aborted
 * through the start, abort and commit helpers, which share the contextStarted flag, and errors and
 * warnings are logged through MigCommon.logErrorObjects.
 */
import com.matrixone.jsystem.util.Sys;
import com.matrixone.plmql.DataMigrationWriter;
import com.matrixone.plmql.MigCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MatrixWriter;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class emxConfigMigration_Applicability_Branching_mxJPO{
	/**
	 * Created at the start of mxMain and used by every later method, so processBatchData cannot
	 * run before mxMain has set it.
	 */
	public DataMigrationWriter writer ;
	
	/**
	 * True only while a transaction begun by startContext is open. abortContext checks this flag,
	 * but commitContext checks isTransactionActive instead.
	 */
	private boolean  contextStarted = false;
//**********************************************************************************************
//                       Constructors
//***********************************************************************************************
	public emxConfigMigration_Applicability_Branching_mxJPO (){

	}

	public emxConfigMigration_Applicability_Branching_mxJPO (Context context , String[] args ) throws Exception{

	}

	/**
	 * args[0] must hold the path of the id file, so an empty args array fails with
	 * ArrayIndexOutOfBoundsException before any migration starts. Returns 0 once the file is
	 * processed, however many objects failed.
	 */
	public int mxMain(Context context , String[] args ) throws Exception{

		writer = new DataMigrationWriter(new MatrixWriter(context));
		writer.writeln("emxConfigMigration_Effectivity_mxJPO.mxMain start");

		MigCommon.Ren_Migration = Boolean.parseBoolean(Sys.getEnvEx("CGE_MigRen"));
		MigCommon.Ren_Migration = true;
		// Tracing is on whenever the CGE_TraceOn variable exists, whatever its value.
		MigCommon.TraceOn = null != Sys.getEnvEx("CGE_TraceOn");
			
		writer.writeln("Trace CGE: " + MigCommon.TraceOn );

		String fn = args[0];
		writer.writeln(" File name = " + fn);

		ProcessDataFromFile(context, fn);

		writer.writeln("emxConfigMigration_Applicability_Branching_mxJPO.mxMain end");
		return 0;
	}

	/**
	 * Every line counts as an id, blank ones included. Each full group of 100 lines goes to
	 * processBatchData, and so does any remainder at the end. The counts returned by each batch
	 * are summed into the final report.
	 */
	private void ProcessDataFromFile(Context context,String fn) throws FileNotFoundException, IOException, MatrixException{
		StringList objectList = new StringList();
		StringList objectSelects = new StringList();

		objectSelects.add("id");
		objectSelects.add("name");
		objectSelects.add("type");
		objectSelects.add("vault");
		objectSelects.add("revision");
		objectSelects.add("physicalid");
		objectSelects.add("logicalid");
		objectSelects.add("majorid");
		objectSelects.add("attribute[VPMCfgCoreExpression.V_Expression]");
		objectSelects.add("attribute[VPMCfgConfiguration.V_VariantSelectionMode]");
		objectSelects.add("attribute[VPMCfgConfiguration.V_ApplyingView]");
		objectSelects.add("attribute[PLMEntity.V_discipline]");

		// The semantic-relation path data and owner id are selected in the same query as the
		// attributes, so each row passed to MigCommon already carries them.
		objectSelects.add("paths[SemanticRelation].path.element.physicalid");
		objectSelects.add("paths[SemanticRelation].path.element.logicalid");
		objectSelects.add("paths[SemanticRelation].path.element.type");
		objectSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		objectSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");
		objectSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");		

		int counter=0;
		String inputLine = null;
		int totalMigrated=0;
		int batchCounter = 0;
		File file = new File(fn);
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
				// object ids are read line by line and migrated in batches of 100
				while ((inputLine = reader.readLine()) != null)
				{
				  counter++;
				  objectList.add(inputLine);
				  if( counter == 100)
				  {
				    writer.writeln("migration of n = "+ (batchCounter+1) +"th batch" +" starting ");
				    int migrated = processBatchData(context, objectList, objectSelects);
				    // A new list is needed because the old one still holds the ids just sent.
				    // Adding to it would send them again with the next batch.
				    objectList = new StringList();
				    counter = 0;
				    batchCounter++;
				    totalMigrated += migrated;
					writer.writeln("migration of "+batchCounter+"100 object completed , starting for next 100");
				  }
				}
				// Handles the leftover partial batch. For 250 ids this is a third call with 50
				// ids. An empty file makes no call and reports 0 migrated and 0 failed.
				if(counter!=0)
				{
				 int migrated = processBatchData(context, objectList, objectSelects);
				 totalMigrated += migrated;
				 writer.writeln("migration of last "+counter+" object completed ");
				}
				// Failed is the number of ids read minus those reported migrated. For 250 ids,
				// batchCounter 2 and counter 50 give 250; if the batches returned 100, 98 and 50,
				// the report is 248 migrated and 2 failed.
				writer.writeln("\n\nSuccessfully migrated(total): " + (totalMigrated) + "    Failed: " +((batchCounter*100)+counter-totalMigrated));
		 }
		 catch (FileNotFoundException fileEx)
		 {
			 throw fileEx;
		 }
	}
	/**
	 * Returns the good count plus the skipped workspace count, so skipped objects are reported as
	 * migrated. errorFWriter starts null and is replaced by what each logErrorObjects call
	 * returns.
	 */
	private int processBatchData(Context context, StringList objectList, StringList objectSelects) throws IOException, MatrixException {
		FileWriter errorFWriter = null ;
		int counter = 0;
		int goodCount = 0;
		int badCount = 0, wsneCount=0;
		try
		{
			String[] mxParamArray = objectList.toArray(new String[objectList.size()]);
			startContext(context);
			// A single query fetches every selectable for all ids in the batch, inside the
			// transaction started just before.
			BusinessObjectWithSelectList selectBusinessObjectData = BusinessObject.getSelectBusinessObjectData(context, mxParamArray, objectSelects);
			BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(selectBusinessObjectData);
			
			while ( itr.next() ){
				
					// A new transaction begins only when none is open. An object that ends with
					// continue (a workspace object or the empty case) leaves its transaction open,
					// and the next object's work shares it.
					startContext(context );
					// The shared MigCommon messages are cleared so that an error or warning from
					// the previous object is not logged against this one.
					MigCommon.ErrorMessage = null;
					MigCommon.WarningMessage = null;
					BusinessObjectWithSelect bo1 = itr.obj();					
					String applicabilityID = bo1.getSelectData("id");
					String discipline = bo1.getSelectData("attribute[PLMEntity.V_discipline]");
					writer.writeln("\n Processing Applicability "+(++counter)+" th object of nth batch"+" (ID: "+applicabilityID+")");
					// workspace applicabilities need no branching migration
					if("CfgApplicability_Workspace".equals(discipline))
					{
						writer.writeln("Workspace NE, not required to do Branching migration ");
						wsneCount++;
						continue;
					}		
					try
					{						
						List newSRObjectListAfterBranching = null;
						try
						{
							newSRObjectListAfterBranching = 
									MigCommon.getNewSRObjectListAfterBranching(context, bo1, writer);
						}
						
						catch (Exception e) {
							writer.write(e);
							// The original exception is written first. The generic message then
							// reaches the per-object handler below.
							throw new Exception("Failed to convert Applicability (most likely missing revisions)");
						}
						
						// A null list counts as a success with nothing to write, and the
						// transaction is not committed here.
						if(newSRObjectListAfterBranching==null)
						{
							writer.write("Case of empty NE . No need to migrate");
							goodCount++;
							continue;
						}
					
						AttributeList al = new AttributeList();
						// Both attributes are written only when MigCommon.BinaryExpression is
						// non-null after the call. Otherwise the list stays empty and
						// setAttributes is given no attributes.
						if (MigCommon.BinaryExpression != null)
						{
							AttributeType at = new AttributeType("VPMCfgCoreExpression.V_Expression");	
				
							Attribute attribute = new Attribute(at, MigCommon.BinaryExpression);

							AttributeType newAttrType = new AttributeType("VPMCfgApplicability.V_CompiledExpression");
							Attribute newAttribute2 = new Attribute(newAttrType, MigCommon.CompiledBinaryExpression);
							al.addElement(newAttribute2);
							al.addElement(attribute);
						}
					    bo1.setAttributes(context,al);						
						commitContext(context);
						goodCount++;
					}
					catch (Exception ex) 
					{
						 writer.writeln("Error while migrating object : "+applicabilityID );
						 writer.write(ex);
						 // A message MigCommon already recorded for this object takes precedence
						 // over the exception text.
						 if(MigCommon.ErrorMessage == null) MigCommon.ErrorMessage = ex.toString();
						 errorFWriter = MigCommon.logErrorObjects(errorFWriter , applicabilityID, "PLMCfgEffectivity", MigCommon.ErrorMessage);
						 
						 badCount++;
						 // Rolls back this object's changes; the next loop pass starts a new
						 // transaction.
						 abortContext(context);
					}
					// Warnings go to the same log whether the object succeeded or failed, so a
					// failed object can be logged twice.
					if(MigCommon.WarningMessage != null)
					{
						errorFWriter = MigCommon.logErrorObjects(errorFWriter , applicabilityID, "PLMCfgEffectivity", MigCommon.WarningMessage);
					}			 
				}

			if(errorFWriter != null)
			{
			  errorFWriter.flush();
			  errorFWriter.close();
			}
			writer.writeln("\n\nSuccessfully migrated: " + (goodCount) + "    Failed: " +badCount);
			writer.writeln("\nNumber of WSNE : "  +wsneCount);
			if(badCount != 0)
				writer.writeln("\n Please check UnMigratedObjects.log");
		 }
		 catch (MatrixException e) {
			 // Errors outside the per-object handling end the batch early and roll back its open
			 // transaction; the counts reached so far are still returned.
			 writer.writeln(" MatrixException found ");
			 writer.write(e);
			 abortContext(context);
		 }
		 catch (Exception e)
		 {
			 writer.writeln(" Exception found ");
			 writer.write(e);
			 abortContext(context);
		 }
		 finally
		 {
			 if(errorFWriter != null)
				 errorFWriter.close();
		 }

		 return goodCount + wsneCount;
	}
	
    /**
     * Begins an update transaction only if none is active, and records that this class began it.
     */
    private void startContext(Context context) throws MatrixException {
        if (!context.isTransactionActive()) {
            context.start(true, true, true);
            contextStarted = true;
        }
    }
    /**
     * Aborts only a transaction that startContext opened, then clears the flag.
     */
    private void abortContext(Context context) throws MatrixException {
        if (contextStarted) {
            context.abort();
            contextStarted = false;
        }
    }
    /**
     * Commits any active transaction, whoever began it, and clears the flag.
     */
    private void commitContext(Context context) throws MatrixException {
        if (context.isTransactionActive()) {
            context.commit();
            contextStarted = false;
        }
    }

	
} //End of class
