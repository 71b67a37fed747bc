#!/bin/bash
echo "run ${1}"
