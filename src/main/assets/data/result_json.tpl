placeholder OCR data file
